/*
 * Runs the login screen of a collections app. On start it checks whether the local SQLite database
 * file can be opened. If it can, it copies the remote SQL Server connection settings from
 * CONFIGURACION into MainActivity's static fields; if not, it seeds a default configuration row.
 * It then reads the serial activation flag and makes sure the FECHASINCRO column exists. A user
 * signs in either with the username and password stored in CONFIGURACION, or by choosing a
 * collector by number (typed, or picked in CobradoresActivity), which is recorded in CONFIGURACION
 * before MainActivity opens. The serial dialog checks a code against the remote AJERURESERIALES
 * table and, when it is free, stores the activation locally.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LoginActivity extends AppCompatActivity {
    private EditText user, pass,codcob;
    private TextView nomcob;
    private ImageButton buscar;
    Statement st;
    /**
     * Activation flag: 0 means not activated. ConsultarSERIAL loads it from ACTIVADO_SERIAL, and a
     * successful serial entry sets it to 1; the Back handling reads it.
     */
    public  int bandserial;
    /**
     * Plain instance that is never started as an activity. It is used only for ConexionBD and for
     * its setters, which write MainActivity's static connection fields, so values set here are
     * seen by every MainActivity.
     */
    MainActivity Main = new MainActivity();
    private String consulta;
    private String estadoserial;
    private String idserial,nuevo;
        /**
         * coduser holds the trimmed NUMCOBRADOR and cobrec the CODCOBRADOR of the collector found
         * by ConsultaCobrador; Ingresar writes both into CONFIGURACION.
         */
        public String coduser,cobrec,codigoserial;
    /**
     * True when checkDataBase could open the database file; onCreate uses it to choose between
     * loading settings and seeding defaults.
     */
    public boolean siconex;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // checkDataBase must run first because the branch below reads siconex.
        checkDataBase();
        if(siconex)
        {
            traerDatosIp();
        }
        else
        {
            insertarSERIALPRUEBA();
        }
        // Runs after either branch, so a freshly seeded row (ACTIVADO_SERIAL 0) is what a first
        // run reads.
        ConsultarSERIAL();
        agregarConfig();
        user =(EditText)findViewById(R.id.user);
        pass =(EditText)findViewById(R.id.pass);
        codcob =(EditText)findViewById(R.id.codcob);
        nomcob =(TextView)findViewById(R.id.nomcob);
        buscar =(ImageButton)findViewById(R.id.buscar);
        user.requestFocus();
        codcob.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on the collector-code field starts the lookup; returning true consumes the
                // key so the field does not also handle it.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    ConsultaCobrador();
                    return true;
                }
                return false;
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the picker launches in ConsultaCobrador. The returned "datos" is
        // put in the field and looked up again, so nomcob, coduser and cobrec get filled.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Obtenemos los datos
                String result = data.getStringExtra("datos");
                codcob.setText(result);
                ConsultaCobrador();
            }
        }
    }
    private void ConsultaCobrador()
    {
        // An empty code opens the picker instead of querying.
        if(codcob.getText().toString().equals(""))
        {
            Intent i = new Intent(this, CobradoresActivity.class);
            i.putExtra("coduso", 2);
            startActivityForResult(i,  1);
        }
        else
        {
            AjerureSQLite Ajerure = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = Ajerure.getWritableDatabase();

            String codigo = codcob.getText().toString();
            // Both sides are right-trimmed in SQL, so a stored "7  " matches a typed "7  " or "7";
            // leading spaces still have to match.
            Cursor fila = bd.rawQuery("select RTRIM(NUMCOBRADOR), RTRIM(DESCOBRADOR), CODCOBRADOR from COBRADOR where RTRIM(NUMCOBRADOR)=?", new String[]{codigo});
            if (fila.moveToFirst())
            {
                coduser = fila.getString(0);
                nomcob.setText(fila.getString(1));
                cobrec = fila.getString(2);
            } else {
                // The "..." placeholder is what Ingresar checks to tell that no collector is
                // selected.
                codcob.setText("");
                nomcob.setText("...");
                Toast.makeText(this, "No existe Cobrador con el codigo ingresado", Toast.LENGTH_SHORT)
                        .show();
                Intent i = new Intent(this, CobradoresActivity.class);
                i.putExtra("coduso", 2);
                startActivityForResult(i,  1);
            }
            fila.close();
            bd.close();
        }
    }
    public void Ingresar(View view)
    {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();
        // Matching the stored username and password pair wins first and opens MainActivity with
        // only the "user" extra, with no coduser.
        if(DatabaseUtils.longForQuery(bd, "SELECT COUNT(*) FROM CONFIGURACION WHERE USUARIO = ? AND PASSUSUARIO = ?", new String[]{user.getText().toString(), pass.getText().toString()}) > 0)
        {
            bd.close();
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("user", user.getText().toString());
            startActivity(i);
            finish();
        }
        else if(!codcob.getText().toString().equals("") && !nomcob.getText().toString().equals("...") )
        {
            Cursor controlRec = bd.rawQuery("SELECT NUMCOBRADOR FROM CONFIGURACION",null);
            // The updates run only if CONFIGURACION has a row, and with no WHERE they change every
            // row. INICIOFACTURA takes the collector's ULTIMO from NUMERORECIBO, or NULL when the
            // collector has no row there.
            if (controlRec.moveToFirst())
            {
                String SSSQL ="UPDATE CONFIGURACION SET NUMCOBRADOR='"+coduser+"'";
                bd.execSQL(SSSQL);
                SSSQL ="UPDATE CONFIGURACION SET INICIOFACTURA = (SELECT ULTIMO FROM NUMERORECIBO WHERE CODCOBRADOR = "+cobrec+")";
                bd.execSQL(SSSQL);
            }
            controlRec.close();
            admin.close();
            bd.close();
            // Only warns about unsent receipts; login continues either way, passing "code - name"
            // as user and the collector number as coduser.
            verificarPendientes();
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("user", codcob.getText().toString() + " - " + nomcob.getText().toString());
            i.putExtra("coduser",coduser);
            startActivity(i);
            finish();
        }
        else
        {
            bd.close();
            Toast.makeText(this, "Hay parametros vacios", Toast.LENGTH_SHORT)
                    .show();
        }
    }
    private void verificarPendientes ()
    {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();
        // Counts receipts with ENVIADO = 0. For example, a count of 3 shows "Hay 3 Recibos
        // pendientes…", and 0 shows nothing.
        Cursor pendientes = bd.rawQuery("select COUNT(ENVIADO) from COBRANZAS where ENVIADO = 0 ", null);
        if (pendientes.moveToFirst()) {
            if(pendientes.getInt(0) > 0 )
            {
                Toast.makeText(getApplicationContext(), "Hay " +pendientes.getString(0) +" Recibos pendientes a Enviar, Favor verificar ", Toast.LENGTH_SHORT).show();
            }
        }
        pendientes.close();
        bd.close();
    }
    public void Busqueda(View view)
    {
        ConsultaCobrador();
    }

    /**
     * Builds the serial-entry dialog. Accepting a code queries the remote server through
     * Main.ConexionBD; a free code is marked used remotely, then saved locally through
     * ConfirmarSERIAL.
     */
    public void createLoginDialogo()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialogo_serial, null);
        builder.setView(dialogView);
        Button btnAceptar = (Button) dialogView.findViewById(R.id.buttonaceptar);
        final EditText serial = (EditText) dialogView.findViewById(R.id.serial_input);
        final AlertDialog dialog = builder.create();

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codigoserial = serial.getText().toString();
                if (codigoserial.equals(""))
                {
                    Toast.makeText(getApplicationContext(), "Ingrese un codigo serial", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The stored NUMSERIAL is decoded by the server function and compared trimmed
                    // with the input. A NULL ESTADO becomes '1', the same as "not available".
                    consulta = "SELECT RTRIM(isnull(ESTADO,1)) as ESTADO,CODIGOSERIAL AS CODIGOSERIAL " +
                            "FROM AJERURESERIALES " +
                            "WHERE RTRIM(ISNULL(dbo.fnLeeClave(CONVERT(VARBINARY(8000),NUMSERIAL ,0)),'')) = RTRIM(?)";
                    try
                    {
                        Connection conexion = Main.ConexionBD();
                        if (conexion == null)
                        {
                            throw new SQLException("No hay Conexion");
                        }
                        PreparedStatement ps = conexion.prepareStatement(consulta);
                        ps.setString(1, codigoserial);
                        st = ps;
                        ResultSet rs = ps.executeQuery();
                        // If several rows match, the last one read supplies estadoserial and
                        // idserial.
                        while(rs.next())
                        {
                            estadoserial = rs.getString("ESTADO");
                            idserial = rs.getString("CODIGOSERIAL");
                        }

                    } catch (SQLException ex) {
                        // estadoserial and idserial are fields, so after a failed connection they
                        // keep whatever an earlier click stored; if nothing was ever stored, the
                        // "no existe" toast also appears.
                        Toast.makeText(getApplicationContext(), "No hay Conexion !", Toast.LENGTH_SHORT).show();
                    }
                    if(estadoserial==null)
                    {
                        Toast.makeText(getApplicationContext(), "El codigo serial no existe", Toast.LENGTH_SHORT).show();
                    }
                    else if (estadoserial.equals("1"))
                    {
                        Toast.makeText(getApplicationContext(), "El codigo serial no esta disponible", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        try
                        {
                            consulta = "UPDATE AJERURESERIALES SET ESTADO = 1, FECACTIVACION = GETDATE() WHERE CODIGOSERIAL ="+idserial;
                            PreparedStatement comm = Main.ConexionBD().prepareStatement(consulta);
                            comm.executeUpdate();
                        } catch (SQLException ex)
                        {

                        }
                        // Must be set before ConfirmarSERIAL, which writes bandserial into
                        // ACTIVADO_SERIAL.
                        bandserial = 1;
                        ConfirmarSERIAL();
                        Toast.makeText(getApplicationContext(), "CODIGO HABILITADO! BIENVENIDO", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // While not activated, Back sends the app to the background and is consumed, so
                // the dialog cannot be closed with Back; after activation Back behaves normally.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if(bandserial == 0)
                    {
                        LoginActivity.this.moveTaskToBack(true);
                        return true ;
                    }
                    else
                    {
                        return false ;
                    }
                }
                return false ;
            }
        });
        dialog.show();
    }
    @Override
    public void onBackPressed() {
        // When not activated the task is moved back first, but super.onBackPressed still runs
        // afterwards in both cases.
        if (bandserial == 0)
        {
            LoginActivity.this.moveTaskToBack(true);
        }
        super.onBackPressed();
    }
    /**
     * Reads ACTIVADO_SERIAL from configuration row 1. If that row is missing, bandserial keeps its
     * current value (0 on a new activity), and that value is returned.
     */
    public int ConsultarSERIAL ()
    {
        Toast.makeText(getApplicationContext(), "Prueba de correo", Toast.LENGTH_SHORT ).show();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();
        String codconfiguracion = "1";
        Cursor config = bd.rawQuery("select ACTIVADO_SERIAL, FECACTIVACION,IDSERIAL from CONFIGURACION where CODCONFIGURACION = "+codconfiguracion,null);
        if(config.moveToFirst())
        {
            bandserial = config.getInt(0);
        }

        config.close();
        bd.close();
        return bandserial;
    }
    public void ConfirmarSERIAL ()
    {
        // Updates row 1 only; if that row is missing, nothing changes.
        ContentValues valores = new ContentValues();
        valores.put("ACTIVADO_SERIAL",bandserial);
        valores.put("IDSERIAL",idserial);
        valores.put("FECACTIVACION","SELECT date('now')");
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        try {
            bd.update("CONFIGURACION",valores,"CODCONFIGURACION = 1",null);
        }catch (SQLiteConstraintException ex) {
        }
        bd.close();
    }
    /**
     * Seeds configuration row 1 with activation 0, default connection settings and login values,
     * then pushes the connection settings into MainActivity's static fields so ConexionBD can use
     * them.
     */
    public void insertarSERIALPRUEBA()
    {
        ContentValues valores = new ContentValues();
        valores.put("CODCONFIGURACION",1);
        valores.put("ACTIVADO_SERIAL",0);
        valores.put("DIRECCIONIP","203.0.113.10");
        valores.put("INSTANCIASQL","EMPRESADB_copia");
        valores.put("USUARIOSQL","sa");
        valores.put("PASSSQL","YOUR_DB_PASSWORD");
        valores.put("USUARIO","admin");
        valores.put("PASSUSUARIO","admin");
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        try {
            bd.insert("CONFIGURACION",null,valores);
        }catch (SQLiteConstraintException ex){
            Toast.makeText(getApplicationContext(),ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        bd.close();
        Main.setIp("203.0.113.10");
        Main.setBasedatos("EMPRESADB");
        Main.setUsuariobd("sa");
        Main.setPassbd("YOUR_DB_PASSWORD");
    }
    /**
     * Opens the database file read-only purely as an existence test and closes it at once; any
     * SQLiteException clears siconex.
     */
    public void checkDataBase() {
        String Ruta = this.getDatabasePath("AjerureDB").toString();
        try
        {
            SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(Ruta, null, SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
            siconex = true;
        } catch(SQLiteException e)
        {
            siconex = false;
            Log.e("Error", "No existe la base de datos "+e.getMessage());
        }
    }
    /**
     * Copies the first CONFIGURACION row's connection columns into MainActivity's static fields;
     * with no row they stay as they were.
     */
    public void traerDatosIp()
    {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor config = bd.rawQuery("SELECT DIRECCIONIP, INSTANCIASQL, USUARIOSQL, PASSSQL FROM CONFIGURACION",null);
        if (config.moveToFirst())
        {
            Main.setIp(config.getString(0));
            Main.setBasedatos(config.getString(1));
            Main.setUsuariobd(config.getString(2));
            Main.setPassbd(config.getString(3));
        }
        config.close();
        bd.close();


    }
    public void agregarConfig() {
        AjerureSQLite admin2 = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd2 = admin2.getReadableDatabase();
        try {
            // Used as a probe: selecting a missing column throws, and the catch then adds
            // FECHASINCRO, which MainActivity.sincronizacionDiaria reads. The value that is read
            // is not used.
            Cursor existeTabla = bd2.rawQuery("select FECHASINCRO from CONFIGURACION ", null);
            if (existeTabla.moveToFirst())
            {
                String moduloRuta = existeTabla.getString(0);
            }
            existeTabla.close();
        } catch (Exception e) {

            String SSQL = "ALTER TABLE CONFIGURACION ADD  FECHASINCRO DATETIME";
            bd2.execSQL(SSQL);

        }
        admin2.close();
        bd2.close();

    }
}
