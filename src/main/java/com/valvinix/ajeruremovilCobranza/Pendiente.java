/*
 * Builds a collection screen for one client. It lists every installment with a balance above zero
 * from VENTAS joined to FACTURACOBRAR, ordered by due date. Tapping a row toggles it in or out of
 * the selection and adds or subtracts its balance in the total label. A long press picks a row
 * whose balance AceptarP overwrites with the amount typed in parcial. FormaCobro then sends the
 * selected rows and the total to CobranzaDetalle. Four structures indexed by list position must
 * stay aligned: pendientes (the display text), pendienteEnviar (raw "CODVENTA | CUOTA | SALDO"),
 * estado and enviar.
 */
package com.valvinix.ajeruremovilCobranza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class Pendiente extends Activity  implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * VENCIMIENTO, CUOTA, SALDO, CODVENTA and CODIGO are scratch values overwritten for each row
     * of the query loop. After the loop they hold only the last row.
     */
    public String VENCIMIENTO;
    public String CUOTA;
    public String SALDO, CODMONEDA;
    public Button aceptar, cancelar;
    public EditText parcial;
    /**
     * Set by a long press and used by AceptarP. It stays 0 until a long press, so an edit before
     * any long press targets the first row.
     */
    public int posicion;
    public String modificar;
    public int ban, pos;
    public ImageButton formacobro;

    private ListView miLista;
    /**
     * estado[i] is 1 while row i is selected and 0 otherwise. It decides whether a tap adds or
     * subtracts the balance.
     */
    int estado[];
    int c = 0;
    /**
     * enviar[i] holds the pendienteEnviar entry of a selected row, or null. The whole array, nulls
     * included, is sent as "facturacobrar".
     */
    String enviar[];
    public double importe, totalpendiente;

    public TextView nomcob, total;

    public String CODIGO;
    public String CODVENTA, nomcobE, nomcliE, CODCOMPROBANTE, NRORECIBO;

    public String CODCLIENTE, CODCOBRADOR, FECHACOB, GPS_LATITUD, GPS_LONGITUD, coduser;

    ArrayList<String> pendientes, pendienteEnviar, envPosc;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pendientes);

        nomcob = (TextView) findViewById(R.id.cobrador);
        total = (TextView) findViewById(R.id.total);
        parcial = (EditText)findViewById(R.id.parcial);
        formacobro = (ImageButton) findViewById(R.id.imageButton2);
        aceptar = (Button)findViewById(R.id.button4);
        cancelar = (Button)findViewById(R.id.button5);

        miLista = (ListView) findViewById(R.id.lista);
        miLista.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Every extra below is forwarded unchanged to CobranzaDetalle, except nomcob, which is
        // forwarded as the label text with its "Cobrador: " prefix.
        Bundle bundle = this.getIntent().getExtras();
        FECHACOB = bundle.getString("feccob");
        CODCLIENTE = bundle.getString("codcliE");
        CODCOBRADOR = bundle.getString("codcobE");
        GPS_LATITUD = bundle.getString("LAT");
        GPS_LONGITUD = bundle.getString("LON");
        nomcobE = bundle.getString("nomcob");
        nomcliE = bundle.getString("nomcli");
        NRORECIBO = bundle.getString("Nrorecibo");
        CODCOMPROBANTE = bundle.getString("codcomprobante");
        CODMONEDA = bundle.getString("moneda");
        coduser = bundle.getString("coduser");

        pendientes = new ArrayList<String>();
        pendienteEnviar = new ArrayList<String>();
        envPosc = new ArrayList<String>();

        nomcob.setText("Cobrador: "+nomcobE);

        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        // Only installments with SALDOCUOTA above zero are listed, oldest due date first and then
        // by sale number. The client code is bound as a parameter.
        Cursor detalle  =  bd.rawQuery("SELECT V.CODVENTA, RTRIM(V.NUMVENTA), FC.FECHAVCTO, FC.CODNUMEROCUOTA, FC.SALDOCUOTA FROM VENTAS V JOIN FACTURACOBRAR FC ON V.CODVENTA = FC.CODVENTA WHERE CODCLIENTE = ? AND FC.SALDOCUOTA > 0 ORDER BY FC.FECHAVCTO, V.NUMVENTA", new String[]{CODCLIENTE});
            while (detalle.moveToNext()){
                CODVENTA = detalle.getString(0);
                CODIGO = detalle.getString(1);
                // Keeps the first ten characters of FECHAVCTO, so the stored value must be at
                // least that long.
                VENCIMIENTO = detalle.getString(2).substring(0, 10);
                CUOTA= detalle.getString(3);
                SALDO= detalle.getString(4);
                // The formatted balance must stay after the last "| ", because onItemClick and
                // AceptarP parse the amount from there.
                pendientes.add(CODIGO + " | " + VENCIMIENTO + " | " + CUOTA + " | " + ponerPuntos(Double.parseDouble(SALDO)));
                // Stores the raw, unformatted balance at the same position as the display row.
                pendienteEnviar.add(CODVENTA + " | " + CUOTA + " | " + SALDO);
                // Each pass sets a new adapter over the same growing list, so the last one shows
                // all rows. With no rows, no adapter is set and the count below is 0.
                ArrayAdapter<String> data = new ArrayAdapter<String>(this, R.layout.row, R.id.titulo, pendientes);
                miLista.setAdapter(data);
            }
        detalle.close();
        bd.close();

        // The arrays are sized only after the loop, so they have one slot per listed row and start
        // as all 0 and all null.
        c = miLista.getCount();
        estado = new int[c];
        enviar = new String[c];

        miLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                String fila = pendientes.get(position);

                // An unselected row is selected: its balance is added to the total, it is marked
                // in estado, and its raw row is stored in enviar.
                if(estado[position]== 0){

                    // Finds the last '|' and reads the amount after "| " with thousands dots
                    // removed and ',' as the decimal mark, e.g. "… | 1.250.000,5" gives 1250000.5.
                    for(int i = fila.length() - 1; i > 0; i--){

                        if(fila.charAt(i) == '|'){

                            // Scans backwards to the last '|' and converts the display amount back
                            // to a number. For example, "1.250.000,5" becomes 1250000.5.
                            importe = Double.parseDouble(fila.substring(i+2, fila.length()).replace(".", "").replace(",", "."));

                            // The label text "0" is parsed as is. Any other text is converted from
                            // the dotted format first, so "1.500,5" becomes 1500.5.
                            if(total.getText().toString().equals("0")){
                                totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                            }else{
                                totalpendiente = Double.parseDouble(total.getText().toString().replace(".", "").replace(",", ".")) + importe;
                            }

                            total.setText(ponerPuntos(totalpendiente));

                            estado[position] = 1;

                            enviar[position] = pendienteEnviar.get(position);

                            ban = 0;

                            break;
                        }
                        pos++;
                    }
                }else{

                    // A selected row is deselected: its balance is subtracted from the total and
                    // its estado and enviar entries are cleared.
                    for(int i = fila.length() - 1; i > 0; i--){

                        if(fila.charAt(i) == '|') {

                            importe = Double.parseDouble(fila.substring(i + 2, fila.length()).replace(".", "").replace(",", "."));

                            if(total.getText().toString().equals("0")){
                                totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                            }else{
                                totalpendiente = Double.parseDouble(total.getText().toString().replace(".", "").replace(",", ".")) - importe;
                            }

                            total.setText(ponerPuntos(totalpendiente));

                            estado[position] = 0;

                            enviar[position] = null;

                            break;
                        }
                        pos++;
                    }
                }

            }

        });


        // A long press picks the row that AceptarP edits. Returning true consumes it, so no
        // selection toggle follows it.
        miLista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> arg0, View arg1, final int pos, long arg3) {
                // Only records the row for AceptarP. The edit controls are not shown here.
                posicion = pos;
                return true;
            }
        });

    }

    //Recibir dato de ventanda secundaria
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {

            if(resultCode == RESULT_OK){
                String coug=data.getStringExtra("datos");

            }
        }
    }

    public void FormaCobro(View v){

        // Refuses to continue while the total label reads exactly "0".
        if(total.getText().toString().equals("0")){
            Toast.makeText(Pendiente.this, "Debe seleccionar un monto", Toast.LENGTH_LONG).show();
        }else{

            Intent i = new Intent(this, CobranzaDetalle.class);
            i.putExtra("codcobE", CODCOBRADOR);
            i.putExtra("codcliE", CODCLIENTE);
            i.putExtra("nomcob",nomcob.getText().toString());
            i.putExtra("nomcli",nomcliE);
            i.putExtra("feccob", FECHACOB);
            i.putExtra("LAT", GPS_LATITUD);
            i.putExtra("LON", GPS_LONGITUD);
            i.putExtra("Nrorecibo", NRORECIBO);
            i.putExtra("coduser", coduser);
            i.putExtra("codcomprobante", CODCOMPROBANTE);
            i.putExtra("codmoneda", CODMONEDA);
            // The dotted total is converted to a number and truncated to an integer. For example,
            // "1.500,5" becomes 1500.5, which is sent as "1500".
            i.putExtra("totalpendiente", String.valueOf((int)Double.parseDouble(total.getText().toString().replace(".", "").replace(",", "."))));
            // Sent as an array of the same length as the list, with null at each unselected
            // position.
            i.putExtra("facturacobrar", enviar);
            i.putExtra("modificar", "0");
            startActivity(i);
            // Closes this screen after starting the detail screen, so going back does not return
            // here.
            finish();
        }
    }

    /**
     * Groups thousands with '.', e.g. 1250000 becomes "1.250.000", and keeps up to two decimals
     * after a ',', e.g. 1500.5 becomes "1.500,5".
     */
    public String ponerPuntos(double cifra){

        // A new formatter is built per call. The es-PY symbols give the '.' and ',' that every
        // parser in this class undoes by dropping '.' and turning ',' into '.'.
        DecimalFormat formatea = new DecimalFormat("###,###.##", DecimalFormatSymbols.getInstance(new Locale("es", "PY")));
        return formatea.format(cifra);

    }

    /**
     * Replaces the balance of row posicion in both lists with the amount typed in parcial. An empty
     * parcial does nothing; otherwise it must parse as a number.
     */
    public void AceptarP(View v){

        // Returns before the controls are hidden, so they stay visible on an empty entry.
        if(parcial.getText().toString().equals("")){
            return;
        }
        String importemd;
        String fila = pendientes.get(posicion);
        String fila1 = pendienteEnviar.get(posicion);

        for(int i = fila.length() - 1; i > 0; i--){

            if(fila.charAt(i) == '|'){

                // Keeps the row text up to and including "| ", so only the amount is replaced.
                String nuevoSaldo = fila.substring(0, i + 2);
                // parcial is parsed as a plain number, so "250000" is shown as "250.000".
                nuevoSaldo += ponerPuntos(Double.parseDouble(parcial.getText().toString()));

                pendientes.remove(posicion);
                pendientes.add(posicion, nuevoSaldo);

                ArrayAdapter<String> data = new ArrayAdapter<String>(this, R.layout.row, R.id.titulo, pendientes);
                // A new adapter is needed to show the replaced string, and this resets the checked
                // rows restored below.
                miLista.setAdapter(data);

                break;

            }
        }

        for(int i = fila1.length() - 1; i > 0; i--) {

                if (fila1.charAt(i) == '|') {

                    // The old raw balance, kept to subtract from the total if the row is selected.
                    importemd = fila1.substring(i+2, fila1.length());

                    String nuevoSaldo = fila1.substring(0, i + 2);
                    // The raw row gets the typed amount with any dots stripped, so "250.000" is
                    // stored as "250000".
                    nuevoSaldo += parcial.getText().toString().replace(".", "");

                    pendienteEnviar.remove(posicion);
                    pendienteEnviar.add(posicion, nuevoSaldo);

                    // setAdapter clears the ListView's checked state, so the selected rows
                    // are checked again here.
                    for(int a=0; a<enviar.length; a++){

                        if(enviar[a] != null){
                            miLista.setItemChecked(a,true);
                        }
                    }

                    // The total changes only when the edited row is selected. The old balance is
                    // swapped for the new one, e.g. total 1.000.000, old 400.000, new 250.000
                    // gives 850.000.
                    if(enviar[posicion] != null){

                        // Refreshes the stored send row, so the new balance is what FormaCobro
                        // sends.
                        enviar[posicion] = pendienteEnviar.get(posicion);
                        double totalpendmod = Double.parseDouble(total.getText().toString().replace(".", "").replace(",", "."))-Double.parseDouble(importemd);
                        total.setText(ponerPuntos(Double.parseDouble(parcial.getText().toString().replace(".","")) + totalpendmod));
                    }

                    break;
                }
        }

        // Hides the edit field and both buttons once the row has been updated.
        aceptar.setVisibility(View.INVISIBLE);
        cancelar.setVisibility(View.INVISIBLE);
        parcial.setVisibility(View.INVISIBLE);
    }

    public void CancelarP(View v){

        // Hides the edit controls without changing any row or the total.
        aceptar.setVisibility(View.INVISIBLE);
        cancelar.setVisibility(View.INVISIBLE);
        parcial.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        // Going back asks for confirmation first. setCancelable(false) means only the two buttons
        // close the dialog, and only "Si" leaves the screen.
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
        dialogo1.setTitle("Importante");
        dialogo1.setMessage("¿ Desea salir de la Cobranza?");
        dialogo1.setCancelable(false);
        dialogo1.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                Pendiente.super.onBackPressed();
            }
        });
        dialogo1.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                dialogo1.cancel();
            }
        });
        dialogo1.show();

    }

}
