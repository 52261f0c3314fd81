package com.valvinix.ajeruremovilCobranza;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Start of a collection. Shows the collector, today's date and the next receipt number, takes the
 * client and the currency, and opens Pendiente with them.
 */
public class CobranzaActivity extends AppCompatActivity {

    private EditText codcli;
    private TextView nomcob, fecha, nrorecibo, nomcli, moneda;
    // coduser is the NUMCOBRADOR that login passed on; CODCOBRADOR is the collector's code.
    public String coduser, CODCOBRADOR, nomcobE, FECHACOB, NRORECIBO, CODCOMPROBANTE;
    public String CODCLIENTE, nomcliE, CODMONEDA;
    // No location is known here, so "..." goes on and CobranzaDetalle asks for one.
    public String GPS_LATITUD = "...", GPS_LONGITUD = "...";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobranza);

        nomcob = (TextView) findViewById(R.id.nomcob);
        fecha = (TextView) findViewById(R.id.fecha);
        nrorecibo = (TextView) findViewById(R.id.nrorecibo);
        codcli = (EditText) findViewById(R.id.codcli);
        nomcli = (TextView) findViewById(R.id.nomcli);
        moneda = (TextView) findViewById(R.id.moneda);

        Bundle bundle = getIntent().getExtras();
        coduser = bundle.getString("coduser");

        // dd-MM-yyyy is the text the history screens compare FECHACOBRO with.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        FECHACOB = sdf.format(new Date());
        fecha.setText(FECHACOB);

        ConsultarCobrador();
        ConsultarRecibo();

        codcli.requestFocus();
        codcli.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    ConsultaCliente();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the client list and request 2 the currency list; both return a number
        // under "datos".
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("datos");
                codcli.setText(result);
                ConsultaCliente();
            }
        }
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("datos");
                ConsultaMoneda(result);
            }
        }
    }

    /**
     * Finds the collector by the NUMCOBRADOR login passed on.
     */
    private void ConsultarCobrador() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor fila = bd.rawQuery("SELECT CODCOBRADOR, RTRIM(DESCOBRADOR) FROM COBRADOR WHERE RTRIM(NUMCOBRADOR) = ?", new String[]{String.valueOf(coduser)});
        if (fila.moveToFirst()) {
            CODCOBRADOR = fila.getString(0);
            nomcobE = fila.getString(1);
            nomcob.setText(nomcobE);
        }
        fila.close();
        bd.close();
    }

    /**
     * The next receipt is one past ULTIMO, the last number used, which saving also writes to
     * CONFIGURACION.INICIOFACTURA. This is the same row that login copies into INICIOFACTURA.
     */
    private void ConsultarRecibo() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor fila = bd.rawQuery("SELECT ULTIMO, CODCOMPROBANTE FROM NUMERORECIBO WHERE CODCOBRADOR = ?", new String[]{String.valueOf(CODCOBRADOR)});
        if (fila.moveToFirst()) {
            NRORECIBO = String.valueOf(fila.getLong(0) + 1);
            CODCOMPROBANTE = fila.getString(1);
            nrorecibo.setText(NRORECIBO);
        }
        fila.close();
        bd.close();
    }

    /**
     * An empty field opens the client list as request 1. Otherwise the typed number is matched
     * against trimmed NUMCLIENTE; a miss clears the client and opens the list.
     */
    private void ConsultaCliente() {
        if (codcli.getText().toString().equals("")) {
            Intent i = new Intent(this, ClientesActivity.class);
            i.putExtra("coduso", 2);
            startActivityForResult(i, 1);
        } else {
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = admin.getWritableDatabase();
            String codigo = codcli.getText().toString();
            Cursor fila = bd.rawQuery("SELECT CODCLIENTE, RTRIM(NOMBRE), IFNULL(RTRIM(APELLIDO),'') FROM CLIENTES WHERE RTRIM(NUMCLIENTE) = ?", new String[]{codigo});
            if (fila.moveToFirst()) {
                CODCLIENTE = fila.getString(0);
                // "name surname", as the client list shows it. It is also the cheque's default
                // drawer in TipoFormaCobroDetalle.
                nomcliE = fila.getString(1) + " " + fila.getString(2);
                nomcli.setText(nomcliE);
            } else {
                CODCLIENTE = null;
                nomcliE = null;
                codcli.setText("");
                nomcli.setText("...");
                Toast.makeText(this, "No existe Cliente con el codigo ingresado", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(this, ClientesActivity.class);
                i.putExtra("coduso", 2);
                startActivityForResult(i, 1);
            }
            fila.close();
            bd.close();
        }
    }

    /**
     * MonedaActivity returns NUMMONEDA; the screens after this one need CODMONEDA.
     */
    private void ConsultaMoneda(String nummoneda) {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor fila = bd.rawQuery("SELECT CODMONEDA, RTRIM(DESMONEDA) FROM MONEDA WHERE RTRIM(NUMMONEDA) = ?", new String[]{String.valueOf(nummoneda)});
        if (fila.moveToFirst()) {
            CODMONEDA = fila.getString(0);
            moneda.setText(fila.getString(1));
        }
        fila.close();
        bd.close();
    }

    public void BuscarCliente(View v) {
        ConsultaCliente();
    }

    public void BuscarMoneda(View v) {
        Intent i = new Intent(this, MonedaActivity.class);
        i.putExtra("coduso", 2);
        startActivityForResult(i, 2);
    }

    /**
     * Opens the client's pending installments. Finishing means Back from there returns to the
     * menu, and the next collection reads the receipt number again.
     */
    public void Pendientes(View v) {
        if (CODCLIENTE == null) {
            Toast.makeText(this, "Debe seleccionar un cliente", Toast.LENGTH_LONG).show();
        } else {
            Intent i = new Intent(this, Pendiente.class);
            i.putExtra("feccob", FECHACOB);
            i.putExtra("codcliE", CODCLIENTE);
            i.putExtra("codcobE", CODCOBRADOR);
            i.putExtra("LAT", GPS_LATITUD);
            i.putExtra("LON", GPS_LONGITUD);
            i.putExtra("nomcob", nomcobE);
            i.putExtra("nomcli", nomcliE);
            i.putExtra("Nrorecibo", NRORECIBO);
            i.putExtra("codcomprobante", CODCOMPROBANTE);
            i.putExtra("moneda", CODMONEDA);
            i.putExtra("coduser", coduser);
            startActivity(i);
            finish();
        }
    }
}
