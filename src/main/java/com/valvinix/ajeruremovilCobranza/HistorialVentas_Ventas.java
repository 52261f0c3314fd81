/*
 * Shows the collections stored in the local SQLite table COBRANZAS for a typed date, filtered by
 * sent status, and uploads the unsent ones to a remote SQL database over JDBC. Typing in the date
 * field masks the text to dd-MM-yyyy, resets the filter spinner and hides the send button.
 * Choosing a filter queries SQLite and rebuilds ListaSQlite and the list view; only NO ENVIADAS
 * can reveal the send button. Enviar reads the date field again and, for each unsent collection,
 * copies its header, payment details and affected invoices to the server, then sets ENVIADO to 1
 * locally. The many public String fields act as row buffers that Enviar shares across rows and
 * collections.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HistorialVentas_Ventas extends AppCompatActivity {
    /**
     * Supplies ConexionBD and the CONEX flag that Enviar checks right after each call; nothing is
     * sent for a collection unless CONEX is 1.
     */
    MainActivity Main = new MainActivity();
    Button enviar;
    ListView ListViewNoEnviadas;
    /**
     * Lines shown by the last chosen filter. Enviar refuses to run when it is empty, even though
     * it then queries the unsent rows for the date on its own.
     */
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    /**
     * Opcion holds the text of the chosen spinner item; codcobranza holds the local code of the
     * collection Enviar is working on.
     */
    public String Opcion, user, codcobranza;
    public int CONEX;
    /**
     * Row buffers that Enviar overwrites one column at a time. A lookup that finds no row leaves
     * the previous value in place, so a value can carry over from an earlier row or collection.
     */
    public String NROCUOTA,CODCOBRANZA,CODUSUARIO,CODEMPRESA,CODSUCURSAL,CODMONEDA,MON_CODMONEDA,CODCOMPROBANTE,CODCLIENTE,
            CODCOBRADOR,CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO,IVA,IMPORTECOBRO,
            SALDOCOBRO,FECHACOBRO,TOTALDESCUENTO,COTIZACION1,COTIZACION2,
            COTIZACION1MR,COTIZACION2MR,FECGRA,VUELTOMR,FECHAPROCESO,IMPORTERECIBO,SALDORECIBO,GPS_LATITUD,GPS_LONGITUD;
    public String CODAFECTADA,CODBANCO,CODCOBRANZA2,CODCOBRANZAFINAL,CODDEFINIDO,CODNUMEROCUOTA,CODTARJETA,CODVENTA,
            CODVENTA1,CODVENTAFINAL,DESDEFINIDO,FECHAENVIO,FECHAVTO,IMPORTE,LIBRADOR,MONEDARECIBO,NUMCHEQUE,NUMNC,
            NUMTARJETA,NUMVENTA,NUMVENTAFINAL,SALDOCUOTA;
    public double TOTALIVA, TOTALGRAVADA, TOTALEXENTA;
    private Spinner filtro;
    private EditText fecha;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_ventas_ventas);

        // Keeps the date field in the fixed form dd-MM-yyyy while the user types, filling untyped
        // positions with the letters D, M and Y.
        TextWatcher tw = new TextWatcher() {
            // Last text this watcher wrote. The setText call below fires onTextChanged again, and
            // the equality check against current stops that second call from reformatting forever.
            private String current = "";
            private String ddmmyyyy = "DDMMYYYY";
            private Calendar cal = Calendar.getInstance();

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the date drops the filter back to the placeholder. The list
                // therefore has to be filtered again, and the send button stays hidden until NO
                // ENVIADAS finds rows for the new date.
                filtro.setSelection(0);
                enviar.setVisibility(View.INVISIBLE);
                if (!s.toString().equals(current)) {
                    // Removes every character that is not a digit, dots included, so dashes and
                    // placeholder letters disappear and only the typed digits remain.
                    String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = current.replaceAll("[^\\d.]|\\.", "");
                    int cl = clean.length();
                    int sel = cl;
                    // Moves the cursor past one dash for each complete group already typed. For
                    // example, three digits give cl = 3, and the loop adds one at i = 2, so sel =
                    // 4, which is just after "12-3".
                    for (int i = 2; i <= cl && i < 6; i += 2) sel++;
                    // If only a dash was deleted, the digits equal the previous ones, so the
                    // cursor steps back one place instead of forward.
                    if (clean.equals(cleanC)) sel--;

                    if (clean.length() < 8) {
                        // Pads the digits with the placeholder tail to reach eight characters,
                        // e.g. "0503" becomes "0503YYYY" and is shown as "05-03-YYYY".
                        clean = clean + ddmmyyyy.substring(clean.length());
                    } else {//This part makes sure that when we finish entering numbers
                        //the date is correct, fixing it otherwise
                        int day = Integer.parseInt(clean.substring(0, 2));
                        int mon = Integer.parseInt(clean.substring(2, 4));
                        int year = Integer.parseInt(clean.substring(4, 8));

                        // Months below 1 become 1 and months above 12 become 12, so that cal.set
                        // never rolls into another year.
                        if (mon < 1) mon = 1;
                        else if (mon > 12) mon = 12;
                        // The day goes to 1 first, so that today's day (29 to 31) cannot roll a
                        // shorter month into the next one.
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.MONTH, mon - 1);
                        // Years outside 1900 to 2100 are pulled to the nearest bound.
                        year = (year < 1900) ? 1900 : (year > 2100) ? 2100 : year;
                        cal.set(Calendar.YEAR, year);
                        // ^ first set year for the line below to work correctly
                        //with leap years - otherwise, date e.g. 29/02/2012
                        //would be automatically corrected to 28/02/2012

                        day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
                        // The day is capped at the month's real length. For example, "31022013"
                        // gives day 31, month 2 and year 2013; February 2013 has 28 days, so the
                        // text becomes "28022013", while 2012 would keep 29.
                        clean = String.format("%02d%02d%02d", day, mon, year);
                    }

                    // Whatever path was taken, clean has eight characters here, so the result is
                    // always ten characters long, for example "28-02-2013".
                    clean = String.format("%s-%s-%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));

                    // Clamps the cursor to the start and end of the new text, so setSelection
                    // never receives a position outside it.
                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    fecha.setText(current);
                    fecha.setSelection(sel < current.length() ? sel : current.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
            @Override public void afterTextChanged(Editable s) {}
        };
        fecha = (EditText)findViewById(R.id.fecha);
        fecha.addTextChangedListener(tw);

        enviar = (Button)findViewById(R.id.enviar);
        ListViewNoEnviadas = (ListView)findViewById(R.id.lista);

        filtro = (Spinner)findViewById(R.id.filtro);
        // Index 0 is a placeholder that matches no case in the listener, so selecting it,
        // including through the reset in the date watcher, leaves the list unchanged.
        String []opciones = {"   OPCIONES","TODAS","ENVIADAS","NO ENVIADAS","INICIO - FIN"};
        ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, opciones);
        filtro.setAdapter(adapter);
        filtro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Dispatches on the item text, so the case labels must match the strings in
                // opciones exactly.
                Opcion = filtro.getSelectedItem().toString();

                switch (Opcion){
                    case "TODAS":
                        Todas();
                        break;
                    case "ENVIADAS":
                        Enviadas();
                        break;
                    case "NO ENVIADAS":
                        NoEnviadas();
                        break;
                    case "INICIO - FIN":
                        InicioFin();
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Lists every collection whose FECHACOBRO text equals the date field exactly, sent or not. A
     * partly typed date such as "1D-MM-YYYY" therefore shows an empty list.
     */
    private void Todas(){
        enviar.setVisibility(View.INVISIBLE);
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        String codigo = fecha.getText().toString();
        // DISTINCT over all five columns collapses several local rows of one collection into a
        // single line when those rows share the same receipt, status, amount and date.
        Cursor venta = bd.rawQuery("SELECT DISTINCT CODCOBRANZA, NUMCOMPROBANTE, ENVIADO,IMPORTERECIBO, FECHACOBRO FROM COBRANZAS WHERE FECHACOBRO = ?",new String[]{codigo});
        if (venta.moveToFirst()) {
           do {
                // Each line reads receipt number, ENVIADO flag, amount formatted by ponerPuntos,
                // and date. CODCOBRANZA is selected only to keep separate collections distinct and
                // is not shown.
                ListaSQlite.add(venta.getString(1)+"  |  "+venta.getString(2)+"  |  "+ponerPuntos(venta.getDouble(3))+"  |  "+venta.getString(4));
            }while(venta.moveToNext());

        }
        venta.close();
        // The cursor and database are closed before the list is built, so every query here opens a
        // fresh helper and connection.
        bd.close();
        adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }
    /**
     * Same listing as Todas, limited to rows already marked sent (ENVIADO = 1).
     */
    private void Enviadas(){
        enviar.setVisibility(View.INVISIBLE);
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        String codigo = fecha.getText().toString();
        Cursor venta = bd.rawQuery("SELECT DISTINCT CODCOBRANZA, NUMCOMPROBANTE, ENVIADO,IMPORTERECIBO, FECHACOBRO FROM COBRANZAS WHERE ENVIADO = 1 AND FECHACOBRO = ?",new String[]{codigo});
        if (venta.moveToFirst()) {
           do {
                ListaSQlite.add(venta.getString(1)+"  |  "+venta.getString(2)+"  |  "+ponerPuntos(venta.getDouble(3))+"  |  "+venta.getString(4));
            }while(venta.moveToNext());

        }
        venta.close();
        bd.close();
        adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Lists unsent rows (ENVIADO = 0) for the date. It is the only filter that can show the send
     * button; this method does not hide the button when nothing is found.
     */
    private void NoEnviadas(){
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        String codigo = fecha.getText().toString();
        Cursor venta = bd.rawQuery("SELECT DISTINCT CODCOBRANZA, NUMCOMPROBANTE, ENVIADO,IMPORTERECIBO, FECHACOBRO FROM COBRANZAS WHERE ENVIADO = 0 AND FECHACOBRO = ?",new String[]{codigo});
        if (venta.moveToFirst()) {
            // The button becomes visible only when at least one unsent row exists for the typed
            // date.
            enviar.setVisibility(View.VISIBLE);
           do {
                ListaSQlite.add(venta.getString(1)+"  |  "+venta.getString(2)+"  |  "+ponerPuntos(venta.getDouble(3))+"  |  "+venta.getString(4));
            }while(venta.moveToNext());

        }
        venta.close();
        bd.close();
        adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);

    }

    /**
     * Ignores the date field and lists every collection stored locally, whatever its date or
     * status.
     */
    private void InicioFin(){
        enviar.setVisibility(View.INVISIBLE);
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor venta = bd.rawQuery("SELECT DISTINCT CODCOBRANZA, NUMCOMPROBANTE, ENVIADO,IMPORTERECIBO, FECHACOBRO FROM COBRANZAS",null);
        if (venta.moveToFirst()) {
            do {
                ListaSQlite.add(venta.getString(1)+"  |  "+venta.getString(2)+"  |  "+ponerPuntos(venta.getDouble(3))+"  |  "+venta.getString(4));
            }while(venta.moveToNext());

        }
        venta.close();
        bd.close();
        adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }
    /**
     * This uploads each unsent collection for the date. It checks the connection and skips
     * receipts that already exist remotely, marking them sent. It then inserts the header, its
     * payment details and the affected invoices in one transaction, and marks the local rows as
     * sent only when all of it succeeded.
     */
    public void  Enviar(View view){
        // Checks the rows shown by the last filter, not the query below, so a filter must have
        // been run first for this check to pass.
        if (ListaSQlite.isEmpty()){
            Toast.makeText(this,"No hay ventas pendientes", Toast.LENGTH_SHORT).show();
        }else {
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = admin.getWritableDatabase();
            String codigo = fecha.getText().toString();
            // Each distinct unsent collection for the date is handled on its own, with its own
            // connection, transaction and success flag.
            Cursor noEnviados = bd.rawQuery("SELECT DISTINCT CODCOBRANZA FROM COBRANZAS WHERE ENVIADO = 0 AND FECHACOBRO = ?",new String[]{codigo});
            while (noEnviados.moveToNext()) {
                codcobranza = noEnviados.getString(0);

                // One connection carries all of this collection's statements.
                Connection con = Main.ConexionBD();
                // CONEX is read after ConexionBD returns. When it is not 1, this collection is
                // skipped with a message and the loop goes on to the next one.
                if (Main.CONEX == 1) {
                    // Any failed statement clears this, so only a collection the server took whole
                    // is marked sent.
                    boolean enviada = true;
                    try {

                        // The duplicate check uses the receipt number and collector of the first
                        // local row of this collection.
                        Cursor repeat = bd.rawQuery("SELECT NUMCOMPROBANTE, CODCOBRADOR FROM COBRANZAS WHERE CODCOBRANZA = " + codcobranza, null);
                        if (repeat.moveToFirst()) {
                            NUMCOMPROBANTE = repeat.getString(0);
                            CODCOBRADOR = repeat.getString(1);
                        }
                        repeat.close();
                        PreparedStatement ctl = con.prepareStatement("select NUMCOMPROBANTE from COBRANZAS where NUMCOMPROBANTE = ? AND CODCOBRADOR = ?");
                        ctl.setString(1, NUMCOMPROBANTE);
                        ctl.setString(2, CODCOBRADOR);
                        ResultSet rst = ctl.executeQuery();
                        // If the remote database already holds this receipt number for this
                        // collector, the collection counts as sent and is skipped.
                        if (rst.next()) {
                            Toast.makeText(this, "El Recibo" + NUMCOMPROBANTE + " ya fue Enviado", Toast.LENGTH_SHORT).show();
                            enviar.setEnabled(true);
                            ContentValues registro = new ContentValues();
                            registro.put("ENVIADO","1");
                            // Marks every local row of the collection as sent without inserting
                            // anything, then closes the connection and moves on to the next
                            // collection.
                            bd.update("COBRANZAS",registro,"CODCOBRANZA = ?",new String[]{codcobranza});
                            con.close();
                            continue;
                        }
                        // The inserts below form one transaction, committed only if all succeed.
                        con.createStatement().execute("BEGIN TRAN");

                    } catch (SQLException e) {

                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        // A failure here leaves enviada false. The loops below then do nothing,
                        // and the connection is closed without COMMIT TRAN.
                        enviada = false;

                    }

                    // A collection can have several local rows, one header row each. Each row is
                    // inserted remotely under the same new code.
                    Cursor falta = bd.rawQuery("SELECT CODCOBRANZA, CODUSUARIO, CODEMPRESA, " +
                            "CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE," +
                            "CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPOCOBRO, IMPORTECOBRO," +
                            " SALDOCOBRO,FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, " +
                            "COTIZACION1MR, COTIZACION2MR, FECGRA," +
                            "VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD FROM COBRANZAS WHERE " +
                            "CODCOBRANZA = " + codcobranza, null);

                    // The enviada guard stops the loop at the first failed row, so the rest of the
                    // collection is not sent.
                    while (enviada && falta.moveToNext()){

                        CODCOBRANZA = falta.getString(0);
                        CODUSUARIO = falta.getString(1);
                        CODEMPRESA = falta.getString(2);
                        CODSUCURSAL = falta.getString(3);
                        CODMONEDA = falta.getString(4);
                        MON_CODMONEDA = falta.getString(5);
                        MONEDARECIBO = falta.getString(6);
                        CODCOMPROBANTE = falta.getString(7);
                        CODCOBRADOR = falta.getString(8);
                        CODCLIENTE = falta.getString(9);
                        CODFORCOBRO = falta.getString(10);
                        NUMCOMPROBANTE = falta.getString(11);
                        TIPCOBRO = falta.getString(12);
                        IMPORTECOBRO = falta.getString(13);
                        SALDOCOBRO = falta.getString(14);
                        FECHACOBRO = falta.getString(15);
                        TOTALDESCUENTO = falta.getString(16);
                        COTIZACION1 = falta.getString(17);
                        // Columns 18 and 20 are read by the query but not used; both exchange
                        // rates sent as the second rate are fixed at "1".
                        COTIZACION2 = "1";
                        COTIZACION1MR = falta.getString(19);
                        COTIZACION2MR = "1";
                        FECGRA = falta.getString(21);
                        VUELTOMR = falta.getString(22);
                        FECHAPROCESO = falta.getString(23);
                        IMPORTERECIBO = falta.getString(24);
                        SALDORECIBO = falta.getString(25);
                        GPS_LATITUD = falta.getString(26);
                        GPS_LONGITUD = falta.getString(27);


                        try {

                            Statement st = con.createStatement();

                            // The new remote code is the server's current maximum plus one, read
                            // inside the open transaction.
                            ResultSet rs = st.executeQuery("select max(CODCOBRANZA) as MAXCOD from COBRANZAS");
                            // An aggregate query without GROUP BY always returns one row, so this
                            // block runs for every header row.
                            if (rs.next()) {

                                // The test compares references. Once CODCOBRANZA2 holds this same
                                // codcobranza object, later rows of the collection keep the
                                // CODCOBRANZAFINAL already drawn instead of taking a new one.
                                if (codcobranza != CODCOBRANZA2) {
                                    // getInt reads an empty table's NULL maximum as 0, giving 1.
                                    CODCOBRANZAFINAL = String.valueOf(rs.getInt("MAXCOD") + 1);
                                    CODCOBRANZA2 = codcobranza;
                                }

                                PreparedStatement pst = con.prepareStatement("INSERT INTO COBRANZAS " +
                                        "(CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, " +
                                        "CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, " +
                                        "FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, VUELTOMR," +
                                        " FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD)  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                pst.setString(1, CODCOBRANZAFINAL);
                                pst.setString(2, CODUSUARIO);
                                pst.setString(3, CODEMPRESA);
                                pst.setString(4, CODSUCURSAL);
                                pst.setString(5, CODMONEDA);
                                pst.setString(6, MON_CODMONEDA);
                                pst.setString(7, MONEDARECIBO);
                                pst.setString(8, CODCOMPROBANTE);
                                pst.setString(9, CODCOBRADOR);
                                pst.setString(10, CODCLIENTE);
                                pst.setString(11, CODFORCOBRO);
                                pst.setString(12, NUMCOMPROBANTE);
                                pst.setString(13, TIPCOBRO);
                                pst.setString(14, IMPORTECOBRO);
                                pst.setString(15, SALDOCOBRO);
                                pst.setString(16, FECHACOBRO);
                                pst.setString(17, TOTALDESCUENTO);
                                pst.setString(18, COTIZACION1);
                                pst.setString(19, COTIZACION2);
                                pst.setString(20, COTIZACION1MR);
                                pst.setString(21, COTIZACION2MR);
                                pst.setString(22, FECGRA);
                                pst.setString(23, VUELTOMR);
                                pst.setString(24, FECHAPROCESO);
                                pst.setString(25, IMPORTERECIBO);
                                pst.setString(26, SALDORECIBO);
                                pst.setString(27, GPS_LATITUD);
                                pst.setString(28, GPS_LONGITUD);

                                pst.execute();

                                // Each header row also gets a CAJAFACTURASCREDITO row with the new
                                // code. Its MON_CODMONEDA column is filled from CODMONEDA.
                                pst = con.prepareStatement("INSERT INTO CAJAFACTURASCREDITO " +
                                        "( CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) VALUES (?,?,?)");
                                pst.setString(1, CODCOBRANZAFINAL);
                                pst.setString(2, CODMONEDA);
                                pst.setString(3, CODFORCOBRO);
                                pst.execute();

                                // The payment form code picks which detail table receives extra
                                // rows; code "1" adds none.
                                switch (CODFORCOBRO) {
                                    case "1":


                                        break;
                                    case "2":

                                        // Every local cheque filed under the local code is copied,
                                        // each one linked to the new remote code.
                                        Cursor cheques = bd.rawQuery("SELECT NUMCHEQUE, CODBANCO, FECHAVCTO, LIBRADOR, IMPORTE" +
                                                " FROM CHEQUERECIBIDO WHERE CODCOBRANZA = " + CODCOBRANZA, null);

                                        while (cheques.moveToNext()) {
                                            NUMCHEQUE = cheques.getString(0);
                                            CODBANCO = cheques.getString(1);
                                            FECHAVTO = cheques.getString(2);
                                            LIBRADOR = cheques.getString(3);
                                            String importecheque = cheques.getString(4);

                                            pst = con.prepareStatement("INSERT INTO CHEQUERECIBIDO " +
                                                    "(NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO,CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO," +
                                                    "CODESTADO,CODUSUARIO,CODEMPRESA, FECHAVCTO,IMPORTE, COTIZACION1, COTIZACION2," +
                                                    " FECGRA, LIBRADOR, CODCREDITO) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                                            pst.setString(1, NUMCHEQUE);
                                            pst.setString(2, CODMONEDA);
                                            pst.setString(3, CODSUCURSAL);
                                            pst.setString(4, CODBANCO);
                                            pst.setString(5, CODCOBRANZAFINAL);
                                            pst.setString(6, CODMONEDA);
                                            pst.setString(7, CODFORCOBRO);
                                            // Each cheque is sent with state "1", and its
                                            // CODCREDITO column is left null.
                                            pst.setString(8, "1");
                                            pst.setString(9, CODUSUARIO);
                                            pst.setString(10, CODEMPRESA);
                                            pst.setString(11, FECHAVTO);
                                            pst.setString(12, importecheque);
                                            pst.setString(13, COTIZACION1);
                                            pst.setString(14, COTIZACION2);
                                            pst.setString(15, FECGRA);
                                            pst.setString(16, LIBRADOR);
                                            pst.setString(17, null);

                                            pst.execute();

                                        }
                                        cheques.close();

                                        break;
                                    case "3":

                                        Cursor tarjetas = bd.rawQuery("SELECT CODTARJETA, NUMTARJETA FROM " +
                                                "TARJETA WHERE CODCOBRANZA = " + CODCOBRANZA, null);

                                        // Only the first card row is used. If none exists,
                                        // CODTARJETA and NUMTARJETA keep whatever they last held.
                                        if (tarjetas.moveToFirst()) {
                                            CODTARJETA = tarjetas.getString(0);
                                            NUMTARJETA = tarjetas.getString(1);
                                        }

                                        pst = con.prepareStatement("INSERT INTO TARJETA (CODCOBRANZA," +
                                                "CODMONEDA,CODFORCOBRO,CODTARJETA,NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2)" +
                                                " VALUES(?,?,?,?,?,?,?,?,?,?)");
                                        pst.setString(1, CODCOBRANZAFINAL);
                                        pst.setString(2, CODMONEDA);
                                        pst.setString(3, CODFORCOBRO);
                                        pst.setString(4, CODTARJETA);
                                        pst.setString(5, NUMTARJETA);
                                        // The card amount is the header row's IMPORTECOBRO, not a
                                        // value read from the TARJETA table.
                                        pst.setString(6, IMPORTECOBRO);
                                        pst.setString(7, "0");
                                        pst.setString(8, CODMONEDA);
                                        pst.setString(9, COTIZACION1);
                                        pst.setString(10, COTIZACION2);

                                        pst.execute();
                                        tarjetas.close();

                                        break;
                                    case "4":

                                        Cursor notacre = bd.rawQuery("SELECT NUMNOTACREDITO" +
                                                " FROM NOTACREDITO WHERE CODCOBRANZA = " + CODCOBRANZA, null);

                                        // Only the first credit note number is used; with no row,
                                        // NUMNC keeps its previous value.
                                        if (notacre.moveToFirst()) {
                                            NUMNC = notacre.getString(0);
                                        }
                                        pst = con.prepareStatement("INSERT INTO NOTACREDITO " +
                                                "(CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE,NUMNOTACREDITO,IMPORTE,ESTADO,CODMONEDANC,COTIZACION1, COTIZACION2, CODDEVOLUCION)" +
                                                " VALUES(?,?,?,?,?,?,?,?,?,?,?)");
                                        pst.setString(1, CODCOBRANZAFINAL);
                                        pst.setString(2, CODMONEDA);
                                        pst.setString(3, CODFORCOBRO);
                                        // Credit notes are always sent with voucher type "9" and a
                                        // null CODDEVOLUCION.
                                        pst.setString(4, "9");
                                        pst.setString(5, NUMNC);
                                        pst.setString(6, IMPORTECOBRO);
                                        pst.setString(7, "0");
                                        pst.setString(8, CODMONEDA);
                                        pst.setString(9, COTIZACION1);
                                        pst.setString(10, COTIZACION2);
                                        pst.setString(11, null);

                                        pst.execute();
                                        notacre.close();

                                        break;
                                    default:

                                        // Any other payment form goes to DEFINIDOS, with its own
                                        // server maximum plus one, e.g. 4 gives 5. Running a new
                                        // query on st closes the earlier result set, which is not
                                        // read again.
                                        rs = st.executeQuery("select max(CODDEFINIDO) as MAXCOD from DEFINIDOS");
                                        if (rs.next()) {
                                            CODDEFINIDO = String.valueOf(rs.getInt("MAXCOD") + 1);
                                        }
                                        Cursor definidos = bd.rawQuery("SELECT DESDEFINIDO FROM DEFINIDOS " +
                                                "WHERE CODCOBRANZA = " + CODCOBRANZA + " AND CODFORCOBRO = " + CODFORCOBRO, null);

                                        if (definidos.moveToFirst()) {
                                            DESDEFINIDO = definidos.getString(0);
                                        }

                                        pst = con.prepareStatement("INSERT INTO DEFINIDOS " +
                                                "(CODDEFINIDO,CODCOBRANZA,CODMONEDA,CODFORCOBRO,DESDEFINIDO, IMPORTE)" +
                                                " VALUES(?,?,?,?,?,?)");
                                        pst.setString(1, CODDEFINIDO);
                                        pst.setString(2, CODCOBRANZAFINAL);
                                        pst.setString(3, CODMONEDA);
                                        pst.setString(4, CODFORCOBRO);
                                        pst.setString(5, DESDEFINIDO);
                                        pst.setString(6, IMPORTECOBRO);

                                        pst.execute();
                                        definidos.close();

                                        break;
                                }

                                // Closes only the statement that pst last referred to.
                                pst.close();
                            }
                        } catch (SQLException e) {

                            // A failed insert clears enviada, so the loop and the invoice step
                            // stop, and no commit is sent for this collection.
                            Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO", Toast.LENGTH_SHORT).show();
                            enviada = false;

                        }

                    }
                    falta.close();

                    try {
                        // CODCOBRANZA here holds the local code read from the last header row,
                        // which is the collection being sent.
                        Cursor facturas = bd.rawQuery("select CODFORCOBRO, CODNUMEROCUOTA, CODVENTA, IMPORTE, FECGRA from " +
                                "FACTURAAFECTADA where CODCOBRANZA = "+CODCOBRANZA, null);
                        while (enviada && facturas.moveToNext()){

                            Statement st = con.createStatement();

                            // The maximum is read again for each invoice on the same connection,
                            // so earlier inserts in this transaction count. For example, a maximum
                            // of 10 gives 11 to the first invoice and 12 to the second.
                            ResultSet rs = st.executeQuery("select max(CODAFECTADA) as MAXCOD from FACTURAAFECTADA");
                            if (rs.next()) {
                                CODAFECTADA = String.valueOf(rs.getInt("MAXCOD") + 1);
                            }

                            CODFORCOBRO = facturas.getString(0);
                            CODNUMEROCUOTA = facturas.getString(1);
                            CODVENTA1 = facturas.getString(2);
                            IMPORTE = facturas.getString(3);
                            FECGRA = facturas.getString(4);

                            PreparedStatement pst = con.prepareStatement("INSERT INTO " +
                                    "FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA,CODCOBRANZA,CODMONEDA,CODFORCOBRO," +
                                    "CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA) VALUES(?,?,?,?,?,?,?,?,?,?)");
                            pst.setString(1, CODAFECTADA);
                            pst.setString(2, CODUSUARIO);
                            pst.setString(3, CODEMPRESA);
                            pst.setString(4, CODCOBRANZAFINAL);
                            pst.setString(5, CODMONEDA);
                            pst.setString(6, CODFORCOBRO);
                            pst.setString(7, CODNUMEROCUOTA);
                            pst.setString(8, CODVENTA1);
                            pst.setString(9, IMPORTE);
                            pst.setString(10, FECGRA);

                            pst.execute();

                            // Lowers the instalment balance on the server by the amount applied.
                            // For example, a SALDOCUOTA of 100000 with IMPORTE 40000 leaves 60000,
                            // and this change is part of the same transaction.
                            PreparedStatement pst1 = con.prepareStatement("UPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - ? WHERE CODVENTA = ?"
                                    +" AND CODNUMEROCUOTA = ?");
                            pst1.setString(1, IMPORTE);
                            pst1.setString(2, CODVENTA1);
                            pst1.setString(3, CODNUMEROCUOTA);

                            pst1.execute();

                            rs.close();
                            st.close();
                            pst1.close();

                        }
                        facturas.close();
                    } catch (SQLException e) {

                        Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO", Toast.LENGTH_SHORT).show();
                        enviada = false;

                    }

                    try {
                        // Closing without the commit drops this collection's inserts on the server.
                        if (enviada) con.createStatement().execute("COMMIT TRAN");
                        con.close();
                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO", Toast.LENGTH_SHORT).show();
                        enviada = false;
                    }

                    // Only a collection whose every statement succeeded gets here marked sent; the
                    // others keep ENVIADO = 0 and are sent again later.
                    if (enviada) {
                        Toast.makeText(getApplicationContext(),"COBRANZA ENVIADA !",Toast.LENGTH_SHORT).show();

                        ContentValues registro = new ContentValues();
                        registro.put("ENVIADO","1");
                        bd.update("COBRANZAS",registro,"CODCOBRANZA="+CODCOBRANZA,null);
                    }

                    // After each attempt, whether it succeeded or failed, the list is emptied and
                    // the button hidden, so a filter must be chosen again to see the new state.
                    enviar.setVisibility(View.INVISIBLE);

                    ListaSQlite.clear();
                    adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1, ListaSQlite);
                    ListViewNoEnviadas.setAdapter(adapter);

                }else {
                    // Without a connection nothing is written, the rows keep ENVIADO = 0, and the
                    // next collection is still tried.
                    Toast.makeText(getApplicationContext(),"NO SE PUDO ENVIAR VENTA, NO SE ENCUENTRA CONEXIÓN!",Toast.LENGTH_SHORT).show();
                }
            }
            noEnviados.close();
            // The database closes only after every collection has been handled, because each loop
            // step above still uses bd.
            bd.close();
        }

    }
    /**
     * Formats an amount with grouping and at most two decimals, then turns every comma into a dot.
     * In an English locale, 1500000 gives "1,500,000", which becomes "1.500.000", and 1234.5
     * becomes "1.234.5".
     */
    public String ponerPuntos(double cifra){
        DecimalFormat formatea = new DecimalFormat("###,###.##");
        return formatea.format(cifra).replace(",",".");
    }
}
