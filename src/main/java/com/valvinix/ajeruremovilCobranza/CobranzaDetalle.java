/*
 * Records the payment methods a collector applies to selected credit-invoice instalments, shows
 * them as rows with a running total and change, and saves them as a receipt. Payment details
 * arrive through onActivityResult. They are kept both as display rows and in per-kind buffers with
 * parallel index lists, which Borrar keeps in step. Grabar2 writes the receipt to the local SQLite
 * database. When Main.CONEX is 1 it also builds one T-SQL transaction for EnviarCobranzaService
 * and mails a summary. With modificar equal to 1 the screen lists an existing receipt and offers
 * to reprint it.
 */
package com.valvinix.ajeruremovilCobranza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the permissions callback so that the answer to the location request made in
 * locationStart, with request code 1000, reaches onRequestPermissionsResult.
 */
public class CobranzaDetalle extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {


    public TextView fecven, nomcob, nomcli, vuelto;
    private EditText codprod, canprod;
    /**
     * importe, totalcobro and vuelto hold dot-grouped numbers that CalcularImporte, Borrar and
     * DeseaGuardar parse back. Their text must therefore stay numeric.
     */
    public TextView improd, nomprod, precprod, importe, totalcobro, totalrec, titulo, tabla;
    public Button btnforcob;
    public Button guardar;
    /**
     * Coordinates stored with every receipt header. They arrive as extras and may hold the
     * placeholder "..." that makes onCreate start location updates. Localizacion overwrites them
     * as decimal text on every fix.
     */
    public String GPS_LATITUD, GPS_LONGITUD;
    /**
     * Result of the last duplicate check in the local save: 1 when a header with the same receipt
     * code and payment code already exists, so the insert is skipped.
     */
    public int existe_cob;
    /**
     * modificar is the mode flag from the extras and is read with Integer.parseInt in many places,
     * so it must be numeric. "1" opens an existing receipt and any other number starts a new one.
     */
    public String modificar, codventa, TIPOPRECIO, enviado, desforcobro;
    /**
     * The upper-case fields are scratch slots shared by the save methods. Each loop overwrites
     * them for the row it is writing, so later steps read whatever the previous step left. For
     * example, the CODFORCOBRO left by the last header row is reused for every FACTURAAFECTADA
     * row.
     */
    public String CANTIDADDETALLE, CANTIDADVENTA, CODAFECTADA, CODCHOFER, CODCHOFERES, CODCLIENTE, CODCOBRADOR, CODCOBRANZA,
            CODCOBRANZAFINAL, CODCOMPROBANTE, CODCONDICION, CODCONVENTAS, CODDEFINIDO, CODEGRESO, CODEMPRESA, CODFACTURACREDITO,
            CODFORCOBRO, CODLISTA, CODMONEDA, CODPEDIDO, CODPRIORIDAD, CODPRODUCTO, CODRUTA, CODRUTAS, CODSUCURSAL, CODUSUARIO,
            CODVENTA1, COHEFICIENTE, COSTOPROMEDIO, COSTOULTIMO, COTIZACION1, COTIZACION1MR, COTIZACION2, COTIZACION2MR, CUOTAS,
            DESC, DESCRIPCIONPRODUCTO, DESCUENTO, DESDEFINIDO, DESPRODUCTO, DIRENVIO, ENTREGADO, ENVIADO, ESTADO, FECGRA, FECHACOB,
            FECHACOBRO, FECHAENVIO, FECHAPROCESO, FECHAVENTA;
    public String IMPORTECOBRO, IMPORTEDEF, IMPORTERECIBO, IVA, LINEANUMERO, LINEAPEDIDO;
    public String MODALIDADPAGO, MONEDARECIBO, MON_CODMONEDA, NROCUOTA, NRORECIBO, NROTIMBRADO, NROVENTA, NUMCAJA,
            NUMCOMPROBANTE, NUMIVA, NUMVENTA, NUMVENTATIMBRADO, PORCENCOMI, PORCENTAJEDESCUENTO, PREBRUTO, PRECIOVENTABRUTO,
            PRECIOVENTALISTA, PRECIOVENTANETO, PRENETO, PROMEDIOCOMISION, SALDOCOBRO, SALDOCUOTA, SALDORECIBO, TIPCOBRO,
            TIPOVENTA, TOTALDESCUENTO, VUELTOMR;
    /**
     * TOTALGRAL holds the receipt total in view mode. TOTALDETALLE is only ever decreased, by
     * Borrar.
     */
    public double TOTALDETALLE, TOTALEXENTA, TOTALGRAL, TOTALGRAVADA, TOTALIVA;
    public double totalventa, pendiente, limcredito, disponible;
    public double stockproducto = 0.0;
    /**
     * The sql* strings are the pieces of the server batch. Grabar2 joins them in the order
     * cobranza, cheque, definido, tarjeta, NC, afectada and commit.
     */
    public String user, coduser, sqlCobranza, sqlAfectada, sqlCheque, sqlDefinido, sqlTarjeta, sqlNC, sqlCommit;
    /**
     * cobradorRec is the collector whose receipt counter gets updated, cotizacion is filled by
     * traerCotizacion, and importecobro is the pending total received as text in the extras.
     */
    public String cobradorRec, cobro, codigostock, codsucursalstock, cotizacion, importecobro, impreso, montocobrar;
    public String nomcobE, nomcliE, nomvenE, num, numeracionTimbrado, numventa, ultimoNroFactura;
    /**
     * pos is a scratch index into the string currently being split and is shared by several
     * parsing loops. mod is set to 1 by Modificar.
     */
    public int mod, pos;
    /**
     * Row counter: AddCarrito increments it and Borrar decrements it.
     */
    public int conteo;
    ListView carrito;
    /**
     * Main is a MainActivity created with new, not started by the system. This screen only calls
     * its ConexionBD method and reads its CONEX field.
     */
    MainActivity Main = new MainActivity();
    /**
     * codelim is the list position chosen by the last long-press. Borrar and Modificar both act on
     * that row.
     */
    public int contadordetalle, codelim;
    ArrayAdapter adapter;
    /**
     * ListaDetalle has two roles. In view mode it mirrors the shown rows with raw amounts;
     * otherwise it is the field list of the last payment returned by the detail screen, read by
     * index in AddCarrito. posicioncheque and posiciondef run parallel to ListaDetalleMostrar and
     * hold each row's index into chequesave or GuardarDef, or "" for rows of other kinds.
     * chequesave and GuardarDef keep one " | "-joined string per cheque or other-kind payment.
     */
    ArrayList<String> ListaDetalle, ListaDetalleMostrar, GuardarDef, chequesave, posicioncheque, posiciondef;
    /**
     * Set to 1 by atras after back handling has run.
     */
    int atrasPulsado = 0;
    /**
     * tarsave, ncsave and defsave keep the latest card, credit-note and other-kind payment as
     * field arrays. A null value means none is pending, and the save methods test for this before
     * inserting. enviar lists the instalments being paid as "CODVENTA | NROCUOTA | amount"
     * strings; null entries are skipped.
     */
    String[] ncsave, tarsave, defsave, enviar;

    /**
     * efesave is the cash buffer. Its [3] is the running sum of all cash rows, while [0] to [2]
     * come from the newest cash row.
     */
    String[] efesave;
    /**
     * Number and code of the payment type picked last, looked up in TIPOFORMACOBRO.
     */
    public String numforcobro, codforcobro;
    /**
     * Location listener, created lazily in locationStart and unregistered in onDestroy.
     */
    Localizacion Local;

    /**
     * Rounds by scaling, rounding to a long and scaling back, with halves going toward positive
     * infinity. For example, 1234.567 with 2 decimals gives round(123456.7) = 123457, then
     * 1234.57; with 0 decimals it gives 1235.0. A null argument fails on unboxing.
     */
    public static Double FormatearDecimales(Double numero, Integer numeroDecimales) {
        return Math.round(numero * Math.pow(10, numeroDecimales)) / Math.pow(10, numeroDecimales);
    }

    /**
     * Binds the views, copies the caller's extras into fields and branches on modificar. With 1 it
     * reloads an existing receipt's payment headers into the list. With any other value it
     * prepares a new receipt and starts location updates when the coordinates are still the "..."
     * placeholder. In both modes it then fills the collector and client names and installs the
     * long-press menu used to delete rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobranza_detalle);
        guardar = (Button) findViewById(R.id.guardar);
        btnforcob = (Button) findViewById(R.id.btnforcob);
        carrito = (ListView) findViewById(R.id.carrito);
        carrito.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        fecven = findViewById(R.id.fecven);
        nomcob = findViewById(R.id.nomcob);
        nomcli = findViewById(R.id.nomcli);
        importe = findViewById(R.id.importe);
        totalcobro = findViewById(R.id.totalcobro);
        vuelto = findViewById(R.id.vuelto);
        ListaDetalle = new ArrayList<String>();
        ListaDetalleMostrar = new ArrayList<String>();
        GuardarDef = new ArrayList<String>();
        chequesave = new ArrayList<String>();
        posicioncheque = new ArrayList<String>();
        posiciondef = new ArrayList<String>();
        // getExtras() is assumed non-null. modificar, and in entry mode totalpendiente, are parsed
        // as numbers below, so a missing key makes that parsing throw.
        Bundle Bundle1 = getIntent().getExtras();
        FECHACOB = Bundle1.getString("feccob");
        CODCLIENTE = Bundle1.getString("codcliE");
        CODCOBRADOR = Bundle1.getString("codcobE");
        GPS_LATITUD = Bundle1.getString("LAT");
        GPS_LONGITUD = Bundle1.getString("LON");
        nomcobE = Bundle1.getString("nomcob");
        nomcliE = Bundle1.getString("nomcli");
        NROTIMBRADO = Bundle1.getString("Nrotimbrado");
        NRORECIBO = Bundle1.getString("Nrorecibo");
        CODCOMPROBANTE = Bundle1.getString("codcomprobante");
        CODMONEDA = Bundle1.getString("codmoneda");
        coduser = Bundle1.getString("coduser");
        importecobro = Bundle1.getString("totalpendiente");
        // The instalments this receipt pays. Every save method walks this array.
        enviar = Bundle1.getStringArray("facturacobrar");
        AjerureSQLite admin2 = new AjerureSQLite(getApplicationContext());
        admin2.getWritableDatabase();
        modificar = Bundle1.getString("modificar");
        // View mode: the receipt already exists under codcobranza, so its headers are read back
        // instead of being entered.
        if (Integer.parseInt(modificar) == 1) {
            // The total is rounded to whole units, e.g. 150000.4 becomes 150000.0.
            TOTALGRAL = FormatearDecimales(Bundle1.getDouble("TOTAL"), 0);

            CODCOBRANZA = Bundle1.getString("codcobranza");
            enviado = Bundle1.getString("enviado");
            numventa = Bundle1.getString("nroventa");
            titulo = findViewById(R.id.textView20);
            tabla = findViewById(R.id.textabla);
            // Both enviado values 0 and 1 switch the screen to its print layout. The save button
            // is relabelled Imprimir and the payment-type button is hidden, so no new rows can be
            // started.
            if (Integer.parseInt(enviado) == 1 || Integer.parseInt(enviado) == 0) {
                guardar.setText("Imprimir");
                btnforcob.setVisibility(View.INVISIBLE);
                titulo.setText("HISTORIAL");
                tabla.setText("   VENTA - TIPOPAGO - IMPORTE");
            }
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = admin.getWritableDatabase();
            // Returns one row per saved payment header of this receipt, with the trimmed type
            // description and the amount. CODCOBRANZA is written into the SQL text, so it must be
            // a plain number.
            Cursor DETALLE = bd.rawQuery(
                    "SELECT RTRIM(TC.DESFORCOBRO), IMPORTECOBRO FROM COBRANZAS C  JOIN TIPOFORMACOBRO TC ON C.CODFORCOBRO = TC.CODFORCOBRO\n" +
                            "WHERE CODCOBRANZA =  " + CODCOBRANZA, null);
            while (DETALLE.moveToNext()) {
                // Both lists receive "numventa | description | amount | " rows in step. The shown
                // list formats the amount with dots (150000 becomes "150.000"); the other keeps
                // the raw database text, so Borrar can remove the same index from both in view
                // mode.
                ListaDetalleMostrar.add(numventa + " | " + DETALLE.getString(0) + " | " + ponerPuntos(Double.parseDouble(DETALLE.getString(1))) + " | ");
                ListaDetalle.add(numventa + " | " + DETALLE.getString(0) + " | " + DETALLE.getString(1) + " | ");
            }
            DETALLE.close();
            adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
            carrito.setAdapter(adapter);
            // String.valueOf gives plain double text such as "150000.0", not the dot-grouped
            // format used by ponerPuntos.
            totalcobro.setText(String.valueOf(TOTALGRAL));
        } else {

            // The caller passes "..." when it has no fix yet, and only then are location updates
            // started here.
            if (GPS_LATITUD.equals("...") || GPS_LONGITUD.equals("...")) {
                locationStart();
            }
        }
        // enviado is reset here. As a result the check below always passes, the long-press menu is
        // installed in both modes, and Borrar always shows its toast.
        enviado = "0";

        nomcob.setText(nomcobE);
        // In view mode importe keeps whatever the layout provides. A new receipt shows the pending
        // total from totalpendiente, grouped with dots.
        if (Integer.parseInt(modificar) != 1) {
            importe.setText(ponerPuntos(Double.parseDouble(importecobro)));
        }
        nomcli.setText(nomcliE);
        if (Integer.parseInt(enviado) == 0) {
            // A long press opens a small dialog for that row. Its positive button deletes the row,
            // and its second button depends on the mode.
            carrito.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(final AdapterView<?> adapter, View view, final int position, long arg) {
                    AlertDialog.Builder b = new AlertDialog.Builder(CobranzaDetalle.this);
                    b.setIcon(android.R.drawable.ic_dialog_alert);
                    b.setMessage("Seleccione: ");
                    b.setPositiveButton("Borrar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // codelim must be set before Borrar, which reads the row at
                                    // that index.
                                    codelim = position;
                                    Borrar();
                                }
                            });

                    if (Integer.parseInt(modificar) == 1) {
                        b.setNegativeButton("",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (precprod.getText().equals("...")) {
                                            codelim = position;
                                            Modificar();
                                        } else {
                                            Toast.makeText(CobranzaDetalle.this, "Agregar al carrito primero", Toast.LENGTH_SHORT).show();
                                            dialog.cancel();
                                        }
                                    }
                                });

                    } else {
                        // In entry mode the second button only closes the dialog.
                        b.setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                            codelim = position;
                                            dialog.cancel();
                                    }
                                });
                    }


                    b.show();
                    return true;
                }
            });
        }
    }


    /**
     * Handles both child screens, which share request code 1. A "datos" extra is a payment-type
     * number chosen in TipoFormaCobro and leads on to the detail screen. A "detalle" extra is the
     * completed payment from TipoFormaCobroDetalle and becomes a new row.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String result = data.getStringExtra("datos");
            ArrayList<String> detalle = data.getStringArrayListExtra("detalle");
            if (result != null) {
                // numforcobro must be set before ConsultaFormaCobro, which looks it up.
                numforcobro = result;
                ConsultaFormaCobro();

            }
            if (detalle != null) {
                // The returned list replaces ListaDetalle wholesale, and AddCarrito reads its
                // fields by position.
                ListaDetalle = detalle;
                AddCarrito();

            }

        }
    }


    /**
     * Loads into cotizacion the FACTORCOBRO of currency code 2 on its latest FECHAMOVIMIENTO; the
     * save methods copy it into COTIZACION2. With no matching row cotizacion keeps its previous
     * value, which is null before the first successful read.
     */
    public void traerCotizacion() {

        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        Cursor fila = bd.rawQuery("SELECT FACTORCOBRO FROM COTIZACION where CODMONEDA = 2 AND FECHAMOVIMIENTO = (SELECT MAX(FECHAMOVIMIENTO) FROM COTIZACION WHERE CODMONEDA = 2)", null);
        // Only the first row is read, since the subquery already narrows the result to the newest
        // date.
        if (fila.moveToFirst()) {
            cotizacion = fila.getString(0);
        }
        fila.close();
        bd.close();
    }


    /**
     * Starts payment entry. TipoFormaCobro answers through onActivityResult with request code 1.
     */
    public void BotonFormaCobro(View v) {

        Intent i = new Intent(this, TipoFormaCobro.class);
        i.putExtra("coduso", 2);
        startActivityForResult(i, 1);
    }


    /**
     * Turns the chosen payment number into its code and description by comparing trimmed
     * NUMFORCOBRO, then always opens the detail screen. If no row matches, codforcobro and
     * desforcobro keep the values from the previous pick.
     */
    public void ConsultaFormaCobro() {


        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        // The number is bound as a parameter, not written into the SQL text.
        Cursor fila = bd.rawQuery("SELECT CODFORCOBRO, RTRIM(NUMFORCOBRO), RTRIM(DESFORCOBRO) FROM TIPOFORMACOBRO WHERE RTRIM(NUMFORCOBRO) = ?", new String[]{numforcobro});
        if (fila.moveToFirst()) {

            codforcobro = fila.getString(0);
            desforcobro = fila.getString(2);

        }
        bd.close();
        fila.close();
        admin.close();

        FormaCobroDetalle();
    }


    /**
     * Opens the entry form for the chosen payment type. It passes the type, currency, client name,
     * the amount still owed and the cheques already added.
     */
    public void FormaCobroDetalle() {

        Intent i = new Intent(this, TipoFormaCobroDetalle.class);
        i.putExtra("coduso", 2);
        i.putExtra("codforcobro", codforcobro);
        i.putExtra("numforcobro", numforcobro);
        i.putExtra("desforcobro", desforcobro);
        i.putExtra("moneda", CODMONEDA);
        i.putExtra("cliente", nomcliE);
        // With no rows yet, the whole receipt amount is owed. Afterwards the change field holds
        // total minus receipt amount, which is negative while money is still owed, for example
        // "-50.000".
        if (ListaDetalleMostrar.size() == 0) {
            i.putExtra("faltacobro", importe.getText().toString());
        } else {
            i.putExtra("faltacobro", vuelto.getText().toString());
        }
        // chequesave is created in onCreate, so the cheques already added are always sent along as
        // ctrlCheque.
        if (chequesave != null) {
            i.putExtra("ctrlCheque", chequesave);
        }

        // Uses request code 1 again, so the completed payment comes back through the "detalle"
        // branch of onActivityResult.
        startActivityForResult(i, 1);
    }


    /**
     * Turns the latest ListaDetalle into a display row and books it. Field 1 is the kind code, and
     * the amount's index depends on the kind: 3 for cash and other kinds, 7 for CHE, 5 for TAR and
     * NC. Each branch fills the matching buffer, appends one entry to both posicioncheque and
     * posiciondef so they stay parallel to ListaDetalleMostrar, and adds the amount to the running
     * total through CalcularImporte.
     */
    public void AddCarrito() {
        // Rows are added only while the collector name is shown.
        if (nomcob.getText().toString().length() > 0) {
            if (nomcob.getText().toString().length() > 0) {
                conteo = conteo + 1;
                // Any kind code other than EFE, CHE, TAR and NC is handled as an other-kind
                // payment.
                String cobro = ListaDetalle.get(1);
                switch (cobro) {
                    // Each shown row keeps " - " separators, with the kind first and the formatted
                    // amount last. Borrar and the save methods split on the first and last '-' to
                    // recover them.
                    case "EFE":
                        ListaDetalleMostrar.add(cobro + " - [0-0-0-0] - [0-0-0-0] - " + ListaDetalle.get(2) + " - 0 - " + ponerPuntos(Double.parseDouble(ListaDetalle.get(3))));
                        // All cash rows share one buffer. Its [3] is summed with BigDecimal, while
                        // [0] to [2] come from the newest row. Cash of 50000 and then 30000 leaves
                        // "80000".
                        efesave = new String[]{ListaDetalle.get(0), ListaDetalle.get(1), ListaDetalle.get(2), efesave == null ? ListaDetalle.get(3) : new BigDecimal(efesave[3]).add(new BigDecimal(ListaDetalle.get(3))).toString()};
                        // A cash row points into neither list, so both index entries are empty.
                        posicioncheque.add("");
                        posiciondef.add("");
                        CalcularImporte(Double.parseDouble(ListaDetalle.get(3)));
                        break;
                    case "CHE":
                        ListaDetalleMostrar.add(cobro + " - [" + ListaDetalle.get(3) + " -" + ListaDetalle.get(2) + " - " + ListaDetalle.get(4) + " - " + ListaDetalle.get(5) + "] - " + ListaDetalle.get(6) + " - 0 - " + ponerPuntos(Double.parseDouble(ListaDetalle.get(7))));
                        // Stores one " | "-joined string per cheque with fields 0 to 7 in order.
                        // The save methods read field 0 as payment code, 2 as drawer, 3 as bank, 4
                        // as cheque number, 5 as due date and 7 as amount.
                        chequesave.add(ListaDetalle.get(0) + " | " + ListaDetalle.get(1) + " | " + ListaDetalle.get(2) + " | " + ListaDetalle.get(3) + " | " + ListaDetalle.get(4) + " | " + ListaDetalle.get(5) + " | " + ListaDetalle.get(6) + " | " + ListaDetalle.get(7));
                        posiciondef.add("");
                        // Records where this cheque sits in chequesave so Borrar can remove it;
                        // the second cheque added gets "1".
                        posicioncheque.add(String.valueOf(chequesave.size() - 1));
                        CalcularImporte(Double.parseDouble(ListaDetalle.get(7)));
                        break;
                    case "TAR":
                        ListaDetalleMostrar.add(cobro + " - [0 - 0 - 0 - 0] - [" + ListaDetalle.get(2) + " - " + ListaDetalle.get(3) + "] - " + ListaDetalle.get(4) + " - 0 - " + ponerPuntos(Double.parseDouble(ListaDetalle.get(5))));
                        // tarsave holds the latest card row. At save time fields [0], [2], [3] and
                        // [5] are written, and [4] appears in the e-mail.
                        tarsave = new String[]{ListaDetalle.get(0), ListaDetalle.get(1), ListaDetalle.get(2), ListaDetalle.get(3), ListaDetalle.get(4), ListaDetalle.get(5)};
                        posicioncheque.add("");
                        posiciondef.add("");
                        CalcularImporte(Double.parseDouble(ListaDetalle.get(5)));
                        break;
                    case "NC":
                        ListaDetalleMostrar.add(cobro + " - [0 - 0 - 0 - 0] - [0 - 0] - " + ListaDetalle.get(4) + " - 0 - " + ponerPuntos(Double.parseDouble(ListaDetalle.get(5))));
                        // ncsave holds the latest credit-note row. Fields [0], [3] and [5] are
                        // written at save time, and [4] appears in the e-mail.
                        ncsave = new String[]{ListaDetalle.get(0), ListaDetalle.get(1), ListaDetalle.get(2), ListaDetalle.get(3), ListaDetalle.get(4), ListaDetalle.get(5)};
                        posicioncheque.add("");
                        posiciondef.add("");
                        CalcularImporte(Double.parseDouble(ListaDetalle.get(5)));
                        break;
                    default:
                        ListaDetalleMostrar.add(cobro + " - [0-0-0-0] - [0-0-0-0] - " + ListaDetalle.get(2) + " - 0 - " + ponerPuntos(Double.parseDouble(ListaDetalle.get(3))));
                        defsave = new String[]{ListaDetalle.get(0), ListaDetalle.get(1), ListaDetalle.get(2), ListaDetalle.get(3)};
                        // GuardarDef stores fields 0, 1, 2, 4 and then 3. The amount therefore
                        // comes last with field 4 just before it, and the save methods rely on
                        // this order to read the description.
                        GuardarDef.add(ListaDetalle.get(0) + " | " + ListaDetalle.get(1) + " | " + ListaDetalle.get(2) + " | " + ListaDetalle.get(4) + " | " + ListaDetalle.get(3));
                        posicioncheque.add("");
                        // Index of this entry in GuardarDef, used by Borrar and shifted down when
                        // an earlier entry is deleted.
                        posiciondef.add(String.valueOf(GuardarDef.size() - 1));
                        CalcularImporte(Double.parseDouble(ListaDetalle.get(3)));
                        break;
                }

                // A fresh adapter is set on every addition instead of notifying the existing one.
                adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
                carrito.setAdapter(adapter);
            } else {

                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(CobranzaDetalle.this);
                dialogo1.setTitle("Aviso!!");
                dialogo1.setMessage("Ya tiene 16 detalles agregados");
                dialogo1.setCancelable(false);
                dialogo1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        dialogo1.cancel();
                    }
                });
                dialogo1.show();
            }


        }

    }

    /**
     * Adds one payment to the shown total and recomputes the change against the receipt amount.
     * Starting from total "0" and amount "150.000", adding 100000 gives total "100.000" and change
     * -50000, shown in red. Adding 60000 next gives "160.000" and change 10000, shown in black.
     */
    public void CalcularImporte(double impCobro) {
        double totalimporte, vueltoCobro;
        // Texts shorter than three characters, such as "0" or "50", cannot contain a grouping dot
        // and are parsed directly. Longer ones have every dot removed first. totalcobro must
        // already hold a number.
        if (totalcobro.getText().length() < 3) {
            totalimporte = Double.parseDouble(totalcobro.getText().toString()) + impCobro;
        } else {
            totalimporte = Double.parseDouble(totalcobro.getText().toString().replace(".", "")) + impCobro;
        }


        totalcobro.setText(ponerPuntos(totalimporte));

        // The receipt amount follows the same idea, but the cut is at more than three characters:
        // "150" is parsed as is, and "1.500" becomes 1500.
        if (importe.getText().length() > 3) {
            vueltoCobro = totalimporte - Double.parseDouble(importe.getText().toString().replace(".", ""));
        } else {
            vueltoCobro = totalimporte - Double.parseDouble(importe.getText().toString());
        }

        // Zero counts as not yet covered: zero and negative change are red, and only a positive
        // change is black.
        if (vueltoCobro > 0) {
            vuelto.setText(ponerPuntos(vueltoCobro));
            vuelto.setTextColor(Color.BLACK);
        } else {
            vuelto.setText(ponerPuntos(vueltoCobro));
            vuelto.setTextColor(Color.RED);
        }

    }


    /**
     * Removes the row at codelim and undoes what AddCarrito did for it. It subtracts the row
     * amount from the total, recomputes the change, and drops the row's entries from the matching
     * buffer and the parallel index lists. The row's kind is the text before the first '-', and
     * its amount is the text after the last '-'.
     */
    public void Borrar() {
        String fCobro = "";
        String fila = ListaDetalleMostrar.get(codelim);

        for (int n = 0; n < fila.length(); n++) {
            if (fila.charAt(n) == '-') {
                // n - 1 drops the space before the first hyphen, so "EFE - ..." yields "EFE".
                fCobro = fila.substring(0, n - 1);

                break;
            }
        }


        // Scanning back from the end finds the last '-' and isolates the formatted amount after
        // it. "... - 0 - 50.000" gives " 50.000", which parses to 50000 once the dots are removed.
        for (int n = fila.length() - 1; n > 0; n--) {

            if (fila.charAt(n) == '-') {
                // New total = shown total minus this row's amount; 160.000 minus 50.000 gives
                // 110000.
                totalventa = Double.parseDouble(totalcobro.getText().toString().replace(".", "")) - Double.parseDouble(fila.substring(n + 1, fila.length()).replace(".", ""));
                double vueltoventa;

                // The change is recomputed from the new total against the receipt amount, with the
                // same sign rule as CalcularImporte but without recolouring.
                vueltoventa = totalventa - Double.parseDouble(importe.getText().toString().replace(".", ""));

                vuelto.setText(ponerPuntos(vueltoventa));
                totalcobro.setText(ponerPuntos(totalventa));
                conteo = conteo - 1;
                // TOTALDETALLE loses the same amount.
                TOTALDETALLE = TOTALDETALLE - Double.parseDouble(fila.substring(n + 1, fila.length()).replace(".", ""));


                break;
            }
        }


        // Each kind undoes its own buffer. The display-row kind text must match the codes used in
        // AddCarrito.
        switch (fCobro) {
            case "EFE":
                // The cash sum drops by this row's amount, read again from the row text. When it
                // reaches zero the buffer is cleared, so no cash header is written at save time.
                efesave[3] = new BigDecimal(efesave[3]).subtract(new BigDecimal(fila.substring(fila.lastIndexOf('-') + 1).replace(".", "").trim())).toString();
                if (new BigDecimal(efesave[3]).signum() == 0) efesave = null;
                break;
            case "CHE":
                // Removes the cheque by its stored index, then shifts every later cheque index
                // down by one so the remaining rows still point at the right strings. With indexes
                // "0", "", "1", deleting row 0 turns the last entry into "0".
                chequesave.remove(Integer.parseInt(posicioncheque.get(codelim)));
                for (int i = codelim + 1; i < posicioncheque.size(); i++) {
                    if (!posicioncheque.get(i).equals("")) posicioncheque.set(i, String.valueOf(Integer.parseInt(posicioncheque.get(i)) - 1));
                }
                break;
            // TAR and NC keep a single buffer each, so deleting such a row clears it entirely.
            case "NC":
                ncsave = null;
                break;
            case "TAR":
                tarsave = null;
                break;
            default:
                // defsave is cleared before the removal when this is the last stored entry,
                // because the save methods test defsave before looping over GuardarDef.
                if (GuardarDef.size() == 1) defsave = null;
                GuardarDef.remove(Integer.parseInt(posiciondef.get(codelim)));
                // Same downward shift as for cheques, applied to the other-kind indexes after the
                // deleted row.
                for (int i = codelim + 1; i < posiciondef.size(); i++) {
                    if (!posiciondef.get(i).equals("")) posiciondef.set(i, String.valueOf(Integer.parseInt(posiciondef.get(i)) - 1));
                }

                break;
        }


        // The row itself is removed last, after the switch has read posicioncheque and posiciondef
        // at codelim.
        ListaDetalleMostrar.remove(codelim);
        // ListaDetalle runs parallel to the rows only in view mode. In entry mode it is the last
        // received payment and is left alone.
        if (Integer.parseInt(modificar) == 1) {
            ListaDetalle.remove(codelim);
        }
        // The parallel index lists lose the same position so they stay aligned with
        // ListaDetalleMostrar.
        posicioncheque.remove(codelim);
        posiciondef.remove(codelim);

        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
        carrito.setAdapter(adapter);
        if (Integer.parseInt(enviado) == 0) {
            Toast.makeText(this, "Borrado", Toast.LENGTH_SHORT).show();
        }


    }



    /**
     * Save button handler. In view mode it only offers to print the existing receipt. Otherwise it
     * requires at least one row and a collected total at least equal to the receipt amount, then
     * asks for confirmation before calling Grabar2.
     */
    public void DeseaGuardar(View v) {

        if (Integer.parseInt(modificar) == 1) {

            AlertDialog.Builder dialogo1 = new AlertDialog.Builder(CobranzaDetalle.this);
            dialogo1.setTitle("Importante");
            dialogo1.setMessage("¿ Desea imprimir comprobante?");
            dialogo1.setCancelable(false);
            dialogo1.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    imprimir(CODCOBRANZA);

                }
            });
            dialogo1.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    dialogo1.cancel();
                }
            });

            dialogo1.show();


        } else {
            // getCount is 0 both before any row is added, when no adapter is set yet, and after
            // the list has been emptied.
            if(carrito.getCount()==0){
                Toast toast1 = Toast.makeText(this, "Debe ingresar la forma de pago ", Toast.LENGTH_LONG);
                toast1.show();
            }else {
               // Both texts are compared as whole numbers after dropping the dots. "150.000"
               // against "150.000" gives 150000 < 150000, which is false, so saving goes ahead; an
               // overpayment is accepted as well.
               if(Integer.parseInt(totalcobro.getText().toString().replace(".","")) < Integer.parseInt(importe.getText().toString().replace(".",""))){
                   Toast.makeText(this, "El Total cobrado no es igual al importe del recibo ", Toast.LENGTH_LONG).show();
               }else {
                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(CobranzaDetalle.this);

                dialogo1.setTitle("Importante");
                dialogo1.setMessage("¿ Desea Guardar?");
                dialogo1.setCancelable(false);
                dialogo1.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {

                        Grabar2();


                    }
                });
                dialogo1.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        dialogo1.cancel();
                    }
                });


                dialogo1.show();
            } }
        }
    }


    /**
     * Prepares header values for the cheque rows of a local save; only "CHE" does anything. If
     * this receipt has no header with payment code 2 yet, it sums every cheque's amount into
     * IMPORTECOBRO and SALDOCOBRO and takes CODFORCOBRO from each cheque's first field, so the
     * last cheque's code remains. If such a header exists, the sum is skipped and IMPORTECOBRO
     * becomes "0.0". The caller's own duplicate check then decides whether anything is inserted.
     */
    public void insertarTablaCobranza(String cobroinsert) {
        double chequeimporte = 0;
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        if (cobroinsert.equals("CHE")) {

            // CODCOBRANZA is written into the SQL text and must be a plain number.
            Cursor existeche = bd.rawQuery("SELECT CODCOBRANZA FROM COBRANZAS WHERE CODCOBRANZA = " + CODCOBRANZA + " AND CODFORCOBRO = 2", null);
            if (existeche.moveToFirst()) {
                existe_cob = 1;
            } else {
                existe_cob = 0;
            }
            existeche.close();

            if (existe_cob == 0) {
                // Walks every stored cheque string, not just the row that triggered the call.
                for (int i = 0; i < chequesave.size(); i++) {


                    String fila = chequesave.get(i);
                    for (int n = fila.length() - 1; n > 0; n--) {

                        if (fila.charAt(n) == '|') {
                            // n + 2 skips the '|' and the following space, so "... | 150000"
                            // yields "150000".
                            chequeimporte = chequeimporte + Double.parseDouble(fila.substring(n + 2, fila.length()));
                            break;
                        }
                    }
                    for (int n = 0; n < fila.length(); n++) {
                        if (fila.charAt(n) == '|') {
                            // n - 1 drops the space before the first '|', leaving the payment
                            // code.
                            CODFORCOBRO = fila.substring(0, n - 1);
                            break;
                        }
                    }

                }
            }
            // BigDecimal.valueOf(double) keeps the double's text, so 150000 becomes "150000.0".
            IMPORTECOBRO = BigDecimal.valueOf(chequeimporte).toString();
            SALDOCOBRO = IMPORTECOBRO;

        }
        bd.close();

    }

    /**
     * Server-side counterpart of insertarTablaCobranza without the local lookup. With cont equal
     * to 0 it sums all cheques into IMPORTECOBRO and SALDOCOBRO and takes CODFORCOBRO from them;
     * any other cont leaves the amount "0.0". Every caller passes 0, so each CHE row recomputes
     * the total of all cheques.
     */
    public void insertarTablaCobranzaServ(String cobroinsert, int cont) {
        double chequeimporte = 0;


        if (cobroinsert.equals("CHE")) {


            if (cont == 0) {
                for (int i = 0; i < chequesave.size(); i++) {

                    String fila = chequesave.get(i);
                    for (int n = fila.length() - 1; n > 0; n--) {

                        if (fila.charAt(n) == '|') {
                            chequeimporte = chequeimporte + Double.parseDouble(fila.substring(n + 2, fila.length()));
                            break;
                        }
                    }
                    for (int n = 0; n < fila.length(); n++) {
                        if (fila.charAt(n) == '|') {
                            CODFORCOBRO = fila.substring(0, n - 1);
                            break;
                        }
                    }
                }
            }
            IMPORTECOBRO = BigDecimal.valueOf(chequeimporte).toString();
            SALDOCOBRO = IMPORTECOBRO;

        }

    }


    /**
     * Saves the receipt in the same way as Grabar2: locally first, then on the server when
     * Main.CONEX is 1. The server writes run directly through the connection from
     * Main.ConexionBD(), and the server numbers the receipt itself as CODCOBRANZAFINAL. Each
     * server step stops the method with a toast on SQLException. At the end it counts the receipt
     * on the server and, if it is found, marks the local copy ENVIADO = 1.
     */
    public void Grabar2_ant() {
        // Disabled to block a second save; only the location retry button turns it back on.
        guardar.setEnabled(false);
        // An empty coordinate blocks the save and offers a retry that restarts location updates.
        if (GPS_LONGITUD.equals("") || GPS_LATITUD.equals("")) {
            AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
            dialogo1.setTitle("Atención");
            dialogo1.setMessage("No se encuentra localizacion");
            dialogo1.setCancelable(false);
            dialogo1.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    guardar.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();
                    locationStart();
                }
            });

            dialogo1.show();
        } else {

            // Must run before COTIZACION2 and COTIZACION2MR are copied from cotizacion.
            traerCotizacion();
            // Branch, user and company codes are fixed values rather than taken from the extras.
            CODSUCURSAL = "17";
            CODUSUARIO = "1";
            CODEMPRESA = "1";

            MON_CODMONEDA = CODMONEDA;
            MONEDARECIBO = CODMONEDA;
            NUMCOMPROBANTE = NRORECIBO;
            TIPCOBRO = "1";
            FECHACOBRO = FECHACOB;
            TOTALDESCUENTO = "0";
            IMPORTERECIBO = importecobro;
            SALDORECIBO = "0";
            COTIZACION1 = "1";
            COTIZACION2 = cotizacion;
            COTIZACION1MR = "1";
            COTIZACION2MR = cotizacion;
            // Day-month-year hour:minute:second text in the device's default locale.
            FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
            // Values under four characters cannot contain a grouping dot. Longer ones have the
            // dots removed, so "-50.000" becomes "-50000".
            if (vuelto.getText().toString().length() < 4) {
                VUELTOMR = vuelto.getText().toString();
            } else {
                VUELTOMR = vuelto.getText().toString().replace(".", "");
            }
            FECHAPROCESO = FECHACOB;
            // The returned connection is discarded; the branches below read Main.CONEX afterwards.
            Main.ConexionBD();
            // The local copy is written whenever CONEX is 0 or 1. Any other value skips both the
            // local and the server steps.
            if (Main.CONEX == 1 || Main.CONEX == 0) {
                AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                SQLiteDatabase bd = admin.getWritableDatabase();
                // The next local receipt code is the highest existing one plus one, or 1 for an
                // empty table; 41 gives 42.
                Cursor max = bd.rawQuery("select MAX(CODCOBRANZA) from COBRANZAS", null);
                if (max.moveToFirst()) {
                    CODCOBRANZA = max.getString(0);
                    if (CODCOBRANZA != null) {
                        CODCOBRANZA = max.getString(0);
                    } else {
                        CODCOBRANZA = "0";
                    }
                    CODCOBRANZA = Integer.toString(Integer.parseInt(CODCOBRANZA) + 1);
                }

                // The same query runs again with no insert in between, so CODFACTURACREDITO always
                // equals CODCOBRANZA.
                Cursor max1 = bd.rawQuery("select MAX(CODCOBRANZA) from COBRANZAS", null);
                if (max1.moveToFirst()) {
                    CODFACTURACREDITO = max1.getString(0);
                    if (CODFACTURACREDITO != null) {
                        CODFACTURACREDITO = max1.getString(0);
                    } else {
                        CODFACTURACREDITO = "0";
                    }
                    CODFACTURACREDITO = Integer.toString(Integer.parseInt(CODFACTURACREDITO) + 1);
                }
                max1.close();
                max.close();
                // A second helper instance runs the Insert* calls, while bd serves the raw queries
                // and counter updates.
                AjerureSQLite Ajerure = new AjerureSQLite(getApplicationContext());
                int c = 0;

                // Writes one header per distinct payment code. Every row sets IMPORTECOBRO,
                // SALDOCOBRO and CODFORCOBRO for its kind, and a header is inserted only if none
                // exists yet for this receipt and code.
                for (int i = 0; i < ListaDetalleMostrar.size(); i++) {

                    String fila = ListaDetalleMostrar.get(i);
                    // The kind is the text before the first '-', minus the trailing space.
                    for (int n = 0; n < fila.length(); n++) {
                        if (fila.charAt(n) == '-') {
                            cobro = fila.substring(0, n - 1);
                            break;
                        }
                    }

                    switch (cobro) {
                        case "EFE":
                            IMPORTECOBRO = efesave[3];
                            SALDOCOBRO = efesave[3];
                            CODFORCOBRO = efesave[0];
                            break;
                        case "CHE":
                            insertarTablaCobranza("CHE");
                            break;
                        case "TAR":
                            IMPORTECOBRO = tarsave[5];
                            SALDOCOBRO = tarsave[5];
                            CODFORCOBRO = tarsave[0];
                            break;
                        case "NC":
                            IMPORTECOBRO = ncsave[5];
                            SALDOCOBRO = ncsave[5];
                            CODFORCOBRO = ncsave[0];
                            break;
                        default:
                            // c counts the other-kind rows seen so far, so the n-th such row reads
                            // the n-th GuardarDef entry; both follow list order.
                            String fila2 = GuardarDef.get(c);
                            for (int x = 0; x < fila2.length(); x++) {
                                if (fila2.charAt(x) == '|') {
                                    CODFORCOBRO = fila2.substring(0, x - 1);
                                    break;
                                }
                            }
                            // The amount is after the last '|'.
                            for (int x = fila2.length() - 1; x > 0; x--) {
                                if (fila2.charAt(x) == '|') {
                                    IMPORTECOBRO = fila2.substring(x + 2, fila2.length());
                                    SALDOCOBRO = IMPORTECOBRO;
                                    pos = x - 1;
                                    break;
                                }
                            }
                            c = c + 1;
                            break;
                    }

                    // A second cash or cheque row finds the header already written and is skipped,
                    // since its amount was already summed into the buffer.
                    Cursor existeche = bd.rawQuery("SELECT CODCOBRANZA FROM COBRANZAS WHERE CODCOBRANZA = " + CODCOBRANZA + " AND CODFORCOBRO = " + CODFORCOBRO, null);
                    if (existeche.moveToFirst()) {
                        existe_cob = 1;
                    } else {
                        existe_cob = 0;
                    }

                    if (existe_cob == 0) {
                        Ajerure.InsertCobranzaCab(CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA,
                                MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE,
                                TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, FECHACOBRO, TOTALDESCUENTO,
                                COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA,
                                VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO,
                                GPS_LATITUD, GPS_LONGITUD, "0", impreso);
                        // The receipt number is stored as the last used number after each header
                        // insert.
                        bd.execSQL("UPDATE NUMERORECIBO SET ULTIMO = " + NRORECIBO);
                        bd.execSQL("UPDATE CONFIGURACION SET INICIOFACTURA = " + NRORECIBO);
                        // Each header also gets a CAJAFACTURASCREDITO row under the same code.
                        Ajerure.InsertCajaCredito(CODFACTURACREDITO, CODCOBRANZA, CODMONEDA, CODFORCOBRO);

                    }


                }


                // Each instalment string is split, its amount is subtracted from the local
                // balance, and a FACTURAAFECTADA row links it to this receipt. That row uses the
                // CODFORCOBRO left by the header loop.
                for (int i = 0; i < enviar.length; i++) {

                    // CODAFECTADA is recomputed as max plus one on every pass, even for null
                    // entries, so consecutive inserts get consecutive codes.
                    Cursor maxD = bd.rawQuery("select MAX(CODAFECTADA) from FACTURAAFECTADA", null);
                    if (maxD.moveToFirst()) {
                        CODAFECTADA = maxD.getString(0);
                        if (CODAFECTADA != null) {
                            CODAFECTADA = maxD.getString(0);
                        } else {
                            CODAFECTADA = "0";
                        }
                        CODAFECTADA = Integer.toString(Integer.parseInt(CODAFECTADA) + 1);
                    }
                    if (enviar[i] != null) {
                        String fila = enviar[i];

                        // "105 | 2 | 50000" gives CODVENTA1 "105", NROCUOTA "2" and SALDOCUOTA
                        // "50000". pos moves past each '|' so the next search starts after it.
                        for (int n = 0; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                CODVENTA1 = fila.substring(0, n - 1);
                                pos = n + 1;
                                break;
                            }
                        }
                        for (int n = pos; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                NROCUOTA = fila.substring(pos + 1, n - 1);
                                pos = n + 1;
                                break;
                            }
                        }

                        // Only a string with text left after the second '|' updates SALDOCUOTA.
                        if (pos < fila.length()) {
                            SALDOCUOTA = fila.substring(pos + 1, fila.length());
                        }
                        // The instalment's balance column drops by the parsed amount: 80000 paid
                        // with 50000 leaves 30000. The codes and amount are written into the SQL
                        // text.
                        bd.execSQL(" UPDATE FACTURACOBRAR SET SALDOCUOTA =  SALDOCUOTA - " + SALDOCUOTA + " WHERE CODNUMEROCUOTA = " + NROCUOTA + " AND CODVENTA = " + CODVENTA1);
                        Ajerure.InsertFacturaAfectada(CODAFECTADA, CODUSUARIO, CODEMPRESA, CODCOBRANZA, CODMONEDA, CODFORCOBRO, NROCUOTA, CODVENTA1, SALDOCUOTA, FECGRA);
                    }


                }


                // defsave is null when no other-kind payment remains. Otherwise every GuardarDef
                // entry becomes a DEFINIDOS row with its own max-plus-one code.
                if (defsave != null) {
                    int cont = 0;
                    for (int i = 0; i < GuardarDef.size(); i++) {

                        Cursor maxD = bd.rawQuery("select MAX(CODDEFINIDO) from DEFINIDOS", null);

                        if (maxD.moveToFirst()) {
                            CODDEFINIDO = maxD.getString(0);
                            if (CODDEFINIDO != null) {
                                CODDEFINIDO = maxD.getString(0);
                            } else {
                                CODDEFINIDO = "0";
                            }
                            CODDEFINIDO = Integer.toString(Integer.parseInt(CODDEFINIDO) + 1);
                        }

                        // cont advances with i, so entry i is read.
                        String fila2 = GuardarDef.get(cont);
                        for (int x = 0; x < fila2.length(); x++) {
                            if (fila2.charAt(x) == '|') {
                                CODFORCOBRO = fila2.substring(0, x - 1);
                                break;
                            }
                        }
                        // The last field is the amount. pos marks the space before it, so scanning
                        // back from there finds the '|' that opens the description field.
                        for (int x = fila2.length() - 1; x > 0; x--) {
                            if (fila2.charAt(x) == '|') {
                                IMPORTECOBRO = fila2.substring(x + 2, fila2.length());
                                pos = x - 1;
                                break;
                            }
                        }
                        for (int x = pos; x > 0; x--) {
                            if (fila2.charAt(x) == '|') {
                                DESDEFINIDO = fila2.substring(x + 2, pos - 1);
                                break;
                            }
                        }
                        cont++;
                        Ajerure.InsertDefinido(CODDEFINIDO, CODCOBRANZA, CODMONEDA, CODFORCOBRO, DESDEFINIDO, IMPORTECOBRO);
                        maxD.close();
                    }

                }


                // Every stored cheque becomes a CHEQUERECIBIDO row under the local receipt code.
                if (chequesave.size() > 0) {


                    String chequenro = null;
                    String bancocheque = null;
                    String chequevenc = null;
                    String chequelibrador = null;
                    String codcobro = null;
                    String chequeimporte = null;
                    int n = 0;
                    int pos_che = 0;
                    // Each cheque string is walked field by field. The amount comes after the last
                    // '|' and the code before the first. The second field, the kind, is skipped,
                    // and fields three to six give drawer, bank, number and due date. Each
                    // substring(pos_che + 1, n - 1) trims the single space on each side.
                    for (int i = 0; i < chequesave.size(); i++) {

                        String fila = chequesave.get(i);
                        for (n = fila.length() - 1; n > 0; n--) {

                            if (fila.charAt(n) == '|') {
                                chequeimporte = fila.substring(n + 2, fila.length());

                                break;
                            }
                        }
                        for (n = 0; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                codcobro = fila.substring(0, n - 1);
                                pos_che = n + 1;
                                break;
                            }
                        }

                        // Only moves pos_che past the second '|', skipping the kind code.
                        for (int x1 = pos_che; x1 < fila.length(); x1++) {
                            if (fila.charAt(x1) == '|') {
                                pos_che = x1 + 1;
                                break;
                            }
                        }
                        for (n = pos_che; n < fila.length(); n++) {

                            if (fila.charAt(n) == '|') {
                                chequelibrador = fila.substring(pos_che + 1, n - 1);

                                pos_che = n + 1;
                                break;
                            }
                        }

                        for (n = pos_che; n < fila.length(); n++) {

                            if (fila.charAt(n) == '|') {
                                bancocheque = fila.substring(pos_che + 1, n - 1);

                                pos_che = n + 1;
                                break;
                            }
                        }


                        for (n = pos_che; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                chequenro = fila.substring(pos_che + 1, n - 1);
                                pos_che = n + 1;
                                break;
                            }
                        }


                        for (n = pos_che; n < fila.length(); n++) {

                            if (fila.charAt(n) == '|') {

                                chequevenc = fila.substring(pos_che + 1, n - 1);
                                break;
                            }

                        }
                        Ajerure.InsertChequeRecibido(chequenro, CODMONEDA, CODSUCURSAL, bancocheque, CODCOBRANZA, CODMONEDA, codcobro, "1", CODUSUARIO, CODEMPRESA, chequevenc, chequeimporte, COTIZACION1, COTIZACION2, FECGRA, chequelibrador, null);
                    }
                }


                // Card and credit-note details are written only when their buffers are still set
                // after any deletions.
                if (tarsave != null) {

                    Ajerure.InsertTarjeta(CODCOBRANZA, CODMONEDA, tarsave[0], tarsave[2], tarsave[3], tarsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
                }


                if (ncsave != null) {


                    Ajerure.InsertNotaCredito(CODCOBRANZA, CODMONEDA, ncsave[0], "9", ncsave[3], ncsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
                }

                bd.close();

                // Without a connection the user is told the receipt will be sent later and may
                // print it.
                if (Main.CONEX == 0) {
                    Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_LONG).show();

                    AlertDialog.Builder dialogo1 = new AlertDialog.Builder(CobranzaDetalle.this);
                    dialogo1.setTitle("Importante");
                    dialogo1.setMessage("¿ Desea imprimir comprobante?");
                    dialogo1.setCancelable(false);
                    dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                            imprimir(CODCOBRANZA);
                        }
                    });
                    dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                            cancelar();
                        }
                    });

                    dialogo1.show();

                }
            }

            // The server write starts only after the local copy exists. With CONEX 1 no print
            // dialog has been shown yet.
            if (Main.CONEX == 1) {
                try {

                    Statement st = Main.ConexionBD().createStatement();

                    // The server numbers the receipt itself as its maximum plus one, which can
                    // differ from the local CODCOBRANZA. Every server row uses CODCOBRANZAFINAL.
                    ResultSet rs = st.executeQuery("select max(CODCOBRANZA) as MAXCOD from COBRANZAS");
                    if (rs.next()) {
                        CODCOBRANZAFINAL = String.valueOf(Integer.parseInt(rs.getString("MAXCOD")) + 1);
                    }
                    rs.close();
                    st.close();
                    int c = 0;
                    int cont = 0;
                    // Same per-row selection as the local loop, repeated against the server.
                    for (int i = 0; i < ListaDetalleMostrar.size(); i++) {

                        String fila = ListaDetalleMostrar.get(i);
                        for (int n = 0; n < fila.length(); n++) {
                            if (fila.charAt(n) == '-') {
                                pos = n;
                                cobro = fila.substring(0, n - 1);
                                break;
                            }
                        }

                        switch (cobro) {
                            case "EFE":
                                IMPORTECOBRO = efesave[3];
                                SALDOCOBRO = efesave[3];
                                CODFORCOBRO = efesave[0];
                                break;
                            case "CHE":
                                // cont stays 0, so every cheque row recomputes the sum of all
                                // cheques.
                                insertarTablaCobranzaServ("CHE", cont);
                                break;
                            case "TAR":
                                IMPORTECOBRO = tarsave[5];
                                SALDOCOBRO = tarsave[5];
                                CODFORCOBRO = tarsave[0];
                                break;
                            case "NC":
                                IMPORTECOBRO = ncsave[5];
                                SALDOCOBRO = ncsave[5];
                                CODFORCOBRO = ncsave[0];
                                break;
                            default:
                                String fila2 = GuardarDef.get(c);
                                for (int x = 0; x < fila2.length(); x++) {
                                    if (fila2.charAt(x) == '|') {
                                        CODFORCOBRO = fila2.substring(0, x - 1);
                                        break;
                                    }
                                }
                                for (int x = fila2.length() - 1; x > 0; x--) {
                                    if (fila2.charAt(x) == '|') {
                                        IMPORTECOBRO = fila2.substring(x + 2, fila2.length());
                                        SALDOCOBRO = IMPORTECOBRO;
                                        break;
                                    }
                                }
                                c = c + 1;
                                break;
                        }

                        Statement st2 = Main.ConexionBD().createStatement();
                        int ext = 0;
                        // ext is 1 when the server has no header yet for this receipt and payment
                        // code, which is the case that inserts.
                        ResultSet rs3 = st2.executeQuery("select (CODCOBRANZA) as EXISTE from COBRANZAS WHERE CODCOBRANZA = " + CODCOBRANZAFINAL + " AND CODFORCOBRO = " + CODFORCOBRO);
                        if (rs3.next()) {
                            ext = 0;
                        } else {
                            ext = 1;
                        }


                        rs3.close();
                        st2.close();


                        if (ext == 1) {
                            // The 28 header values are bound as parameters in column order.
                            PreparedStatement pst = Main.ConexionBD().prepareStatement("INSERT INTO COBRANZAS (CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD)  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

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


                            // The server counter is matched by both collector and receipt type.
                            pst = Main.ConexionBD().prepareStatement("UPDATE NUMERORECIBO SET ULTIMO = " + NRORECIBO + " WHERE CODCOBRADOR = " + CODCOBRADOR + " AND CODCOMPROBANTE = " + CODCOMPROBANTE);
                            pst.execute();


                            // Links the header's payment code to the receipt in
                            // CAJAFACTURASCREDITO.
                            pst = Main.ConexionBD().prepareStatement("INSERT INTO CAJAFACTURASCREDITO ( CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) VALUES (?,?,?)");
                            pst.setString(1, CODCOBRANZAFINAL);
                            pst.setString(2, CODMONEDA);
                            pst.setString(3, CODFORCOBRO);
                            pst.execute();
                            pst.close();
                        }

                    }


                } catch (SQLException e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                // All instalments go into one batch. Each gets its own @CODIGOi variable, because
                // a variable name can be declared only once per T-SQL batch. Each variable reads
                // MAX + 1 after the previous insert has run.
                sqlAfectada = "";
                for (int i = 0; i < enviar.length; i++) {
                    if (enviar[i] != null) {

                        String fila = enviar[i];

                        for (int n = 0; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                CODVENTA1 = fila.substring(0, n - 1);
                                pos = n + 1;
                                break;
                            }
                        }
                        for (int n = pos; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                NROCUOTA = fila.substring(pos + 1, n - 1);
                                pos = n + 1;
                                break;
                            }
                        }

                        if (pos < fila.length()) {
                            SALDOCUOTA = fila.substring(pos + 1, fila.length());
                        }
                        // FECGRA is refreshed for every instalment, so these rows carry their own
                        // build time.
                        FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());

                        try {
                            sqlAfectada = sqlAfectada + "DECLARE @CODIGO" + String.valueOf(i) + " AS NUMERIC(18) \n" +
                                    "BEGIN \n" +
                                    "       SET @CODIGO" + String.valueOf(i) + " = (SELECT ISNULL(MAX(CODAFECTADA), 0) + 1 FROM FACTURAAFECTADA) \n" +
                                    "END \n" +
                                    "INSERT INTO FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA,CODCOBRANZA," +
                                    "CODMONEDA,CODFORCOBRO,CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA) " +
                                    "VALUES(@CODIGO" + String.valueOf(i) + "," + CODUSUARIO + "," + CODEMPRESA + "," + CODCOBRANZAFINAL + "," + CODMONEDA +
                                    "," + CODFORCOBRO + "," + NROCUOTA + "," + CODVENTA1 + "," + SALDOCUOTA + ",'" + FECGRA + "')\n\n" +
                                    "UPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - " + SALDOCUOTA + " WHERE CODVENTA = " + CODVENTA1 + " AND CODNUMEROCUOTA = " + NROCUOTA + "\n\n";

                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }


                }


                try {
                    // The accumulated instalment batch runs in a single call.
                    PreparedStatement pst = Main.ConexionBD().prepareStatement(sqlAfectada);
                    pst.execute();

                } catch (SQLException e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    return;
                }


                if (defsave != null) {
                    int cont = 0;
                    try {
                        for (int i = 0; i < GuardarDef.size(); i++) {

                            Statement st = Main.ConexionBD().createStatement();
                            ResultSet rs = st.executeQuery("select max(CODDEFINIDO) as MAXCOD from DEFINIDOS");

                            if (rs.next()) {
                                // The server code for DEFINIDOS is its maximum plus one, read
                                // again before each insert.
                                CODDEFINIDO = String.valueOf(Integer.parseInt(rs.getString("MAXCOD")) + 1);
                            }
                            st.close();
                            rs.close();
                            String fila2 = GuardarDef.get(cont);
                            for (int x = 0; x < fila2.length(); x++) {
                                if (fila2.charAt(x) == '|') {
                                    CODFORCOBRO = fila2.substring(0, x - 1);
                                    break;
                                }
                            }
                            for (int x = fila2.length() - 1; x > 0; x--) {
                                if (fila2.charAt(x) == '|') {
                                    IMPORTEDEF = fila2.substring(x + 2, fila2.length());
                                    pos = x - 1;
                                    break;
                                }
                            }
                            for (int x = pos; x > 0; x--) {
                                if (fila2.charAt(x) == '|') {
                                    DESDEFINIDO = fila2.substring(x + 2, pos - 1);
                                    break;
                                }
                            }
                            cont++;


                            PreparedStatement pst = Main.ConexionBD().prepareStatement("INSERT INTO DEFINIDOS (CODDEFINIDO,CODCOBRANZA,CODMONEDA,CODFORCOBRO,DESDEFINIDO, IMPORTE) VALUES(?,?,?,?,?,?)");

                            pst.setString(1, CODDEFINIDO);
                            pst.setString(2, CODCOBRANZAFINAL);
                            pst.setString(3, CODMONEDA);
                            pst.setString(4, CODFORCOBRO);
                            pst.setString(5, DESDEFINIDO);
                            pst.setString(6, IMPORTEDEF);

                            pst.execute();
                            pst.close();
                        }

                    } catch (SQLException e) {

                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }


                // Cheque rows are parsed exactly as in the local step and bound as parameters.
                if (chequesave.size() > 0) {


                    String chequenro = null;
                    String bancocheque = null;
                    String chequevenc = null;
                    String chequelibrador = null;
                    String codcobro = null;
                    String chequeimporte = null;
                    int n = 0;
                    int pos_che = 0;

                    try {
                        for (int i = 0; i < chequesave.size(); i++) {

                            String fila = chequesave.get(i);
                            for (n = fila.length() - 1; n > 0; n--) {

                                if (fila.charAt(n) == '|') {
                                    chequeimporte = fila.substring(n + 2, fila.length());

                                    break;
                                }
                            }
                            for (n = 0; n < fila.length(); n++) {
                                if (fila.charAt(n) == '|') {
                                    codcobro = fila.substring(0, n - 1);
                                    pos_che = n + 1;
                                    break;
                                }
                            }

                            for (int x1 = pos_che; x1 < fila.length(); x1++) {
                                if (fila.charAt(x1) == '|') {
                                    pos_che = x1 + 1;
                                    break;
                                }
                            }
                            for (n = pos_che; n < fila.length(); n++) {

                                if (fila.charAt(n) == '|') {
                                    chequelibrador = fila.substring(pos_che + 1, n - 1);

                                    pos_che = n + 1;
                                    break;
                                }
                            }

                            for (n = pos_che; n < fila.length(); n++) {

                                if (fila.charAt(n) == '|') {
                                    bancocheque = fila.substring(pos_che + 1, n - 1);

                                    pos_che = n + 1;
                                    break;
                                }
                            }


                            for (n = pos_che; n < fila.length(); n++) {
                                if (fila.charAt(n) == '|') {
                                    chequenro = fila.substring(pos_che + 1, n - 1);
                                    pos_che = n + 1;
                                    break;
                                }
                            }


                            for (n = pos_che; n < fila.length(); n++) {

                                if (fila.charAt(n) == '|') {

                                    chequevenc = fila.substring(pos_che + 1, n - 1);
                                    break;
                                }

                            }


                            // CODCREDITO is bound as null and the state as "1".
                            PreparedStatement pst = Main.ConexionBD().prepareStatement("INSERT INTO CHEQUERECIBIDO (NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO,CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO,CODESTADO,CODUSUARIO,CODEMPRESA, FECHAVCTO,IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR, CODCREDITO) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                            pst.setString(1, chequenro);
                            pst.setString(2, CODMONEDA);
                            pst.setString(3, CODSUCURSAL);
                            pst.setString(4, bancocheque);
                            pst.setString(5, CODCOBRANZAFINAL);
                            pst.setString(6, CODMONEDA);
                            pst.setString(7, codcobro);
                            pst.setString(8, "1");
                            pst.setString(9, CODUSUARIO);
                            pst.setString(10, CODEMPRESA);
                            pst.setString(11, chequevenc);
                            pst.setString(12, chequeimporte);
                            pst.setString(13, COTIZACION1);
                            pst.setString(14, COTIZACION2);
                            pst.setString(15, FECGRA);
                            pst.setString(16, chequelibrador);
                            pst.setString(17, null);
                            pst.execute();
                            pst.close();

                        }

                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }


                if (tarsave != null) {


                    try {
                        PreparedStatement pst = Main.ConexionBD().prepareStatement("INSERT INTO TARJETA (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODTARJETA,NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2) VALUES(?,?,?,?,?,?,?,?,?,?)");
                        pst.setString(1, CODCOBRANZAFINAL);
                        pst.setString(2, CODMONEDA);
                        pst.setString(3, tarsave[0]);
                        pst.setString(4, tarsave[2]);
                        pst.setString(5, tarsave[3]);
                        pst.setString(6, tarsave[5]);
                        pst.setString(7, "0");
                        pst.setString(8, CODMONEDA);
                        pst.setString(9, COTIZACION1);
                        pst.setString(10, COTIZACION2);
                        pst.execute();
                        pst.close();

                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        return;
                    }


                }


                // Credit notes are written with comprobante code "9", state "0" and a null
                // CODDEVOLUCION.
                if (ncsave != null) {


                    try {
                        PreparedStatement pst = Main.ConexionBD().prepareStatement("INSERT INTO NOTACREDITO (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE,NUMNOTACREDITO,IMPORTE,ESTADO,CODMONEDANC,COTIZACION1, COTIZACION2, CODDEVOLUCION) VALUES(?,?,?,?,?,?,?,?,?,?,?)");
                        pst.setString(1, CODCOBRANZAFINAL);
                        pst.setString(2, CODMONEDA);
                        pst.setString(3, ncsave[0]);
                        pst.setString(4, "9");
                        pst.setString(5, ncsave[3]);
                        pst.setString(6, ncsave[5]);
                        pst.setString(7, "0");
                        pst.setString(8, CODMONEDA);
                        pst.setString(9, COTIZACION1);
                        pst.setString(10, COTIZACION2);
                        pst.setString(11, null);
                        pst.execute();
                        pst.close();
                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }


                // Verification step. If the server now has rows for CODCOBRANZAFINAL, the local
                // receipt under CODCOBRANZA is marked ENVIADO = 1; otherwise only the send-later
                // message is shown.
                AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                SQLiteDatabase bd = admin.getWritableDatabase();
                try {
                    Statement st = Main.ConexionBD().createStatement();
                    ResultSet rs = st.executeQuery("select COUNT(CODCOBRANZA) as MAXCODC from COBRANZAS where CODCOBRANZA = " + CODCOBRANZAFINAL);
                    if (rs.next()) {
                        if (rs.getInt("MAXCODC") > 0) {
                            bd.execSQL("UPDATE COBRANZAS SET ENVIADO = 1 WHERE CODCOBRANZA = " + CODCOBRANZA);
                            Toast.makeText(getApplicationContext(), "COBRANZA ENVIADA Y GUARDADA", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_LONG).show();
                        }
                    }
                    rs.close();
                    st.close();
                    bd.close();
                    admin.close();
                } catch (SQLException e) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                }


                // Clearing the adapter empties the visible list; the buffers keep their contents.
                carrito.setAdapter(null);


                // Printing or declining both finish this screen, through imprimir or cancelar.
                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(CobranzaDetalle.this);
                dialogo1.setTitle("Importante");
                dialogo1.setMessage("¿ Desea imprimir comprobante?");
                dialogo1.setCancelable(false);
                dialogo1.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        imprimir(CODCOBRANZA);
                    }
                });
                dialogo1.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        cancelar();
                    }
                });

                dialogo1.show();

            }

        }
    }

    /**
     * Follows the same flow as Grabar2_ant with two differences. The counter row is chosen by
     * cobradorRec both locally and on the server. On the server, each header is sent as one text
     * batch holding the insert, the counter update and the CAJAFACTURASCREDITO row, and each
     * instalment runs as its own batch.
     */
    public void Grabar2_PLAY() {
        guardar.setEnabled(false);
        if (GPS_LONGITUD.equals("") || GPS_LATITUD.equals("")) {
            AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
            dialogo1.setTitle("Atención");
            dialogo1.setMessage("No se encuentra localizacion");
            dialogo1.setCancelable(false);
            dialogo1.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    guardar.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();
                    locationStart();
                }
            });

            dialogo1.show();
        } else {

            traerCotizacion();
            CODSUCURSAL = "17";
            CODUSUARIO = "1";
            CODEMPRESA = "1";

            MON_CODMONEDA = CODMONEDA;
            MONEDARECIBO = CODMONEDA;
            NUMCOMPROBANTE = NRORECIBO;
            TIPCOBRO = "1";
            FECHACOBRO = FECHACOB;
            TOTALDESCUENTO = "0";
            IMPORTERECIBO = importecobro;
            SALDORECIBO = "0";
            COTIZACION1 = "1";
            COTIZACION2 = cotizacion;
            COTIZACION1MR = "1";
            COTIZACION2MR = cotizacion;
            FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
            if (vuelto.getText().toString().length() < 4) {
                VUELTOMR = vuelto.getText().toString();
            } else {
                VUELTOMR = vuelto.getText().toString().replace(".", "");
            }
            FECHAPROCESO = FECHACOB;
            cobradorRec = CODCOBRADOR;
            if (CODCOBRADOR.equals("12")) // el cobrador 12 usa la numeración de recibos del cobrador 10
            {
                cobradorRec = "10";
            }
            // Only Main.CONEX is used afterwards.
            Main.ConexionBD();
            if (Main.CONEX == 1 || Main.CONEX == 0) {
                AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                SQLiteDatabase bd = admin.getWritableDatabase();
                Cursor max = bd.rawQuery("select MAX(CODCOBRANZA) from COBRANZAS", null);
                if (max.moveToFirst()) {
                    CODCOBRANZA = max.getString(0);
                    if (CODCOBRANZA != null) {
                        CODCOBRANZA = max.getString(0);
                    } else {
                        CODCOBRANZA = "0";
                    }
                    CODCOBRANZA = Integer.toString(Integer.parseInt(CODCOBRANZA) + 1);
                }

                Cursor max1 = bd.rawQuery("select MAX(CODCOBRANZA) from COBRANZAS", null);
                if (max1.moveToFirst()) {
                    CODFACTURACREDITO = max1.getString(0);
                    if (CODFACTURACREDITO != null) {
                        CODFACTURACREDITO = max1.getString(0);
                    } else {
                        CODFACTURACREDITO = "0";
                    }
                    CODFACTURACREDITO = Integer.toString(Integer.parseInt(CODFACTURACREDITO) + 1);
                }
                max1.close();
                max.close();


                AjerureSQLite Ajerure = new AjerureSQLite(getApplicationContext());


                int c = 0;
                for (int i = 0; i < ListaDetalleMostrar.size(); i++) {

                    String fila = ListaDetalleMostrar.get(i);
                    for (int n = 0; n < fila.length(); n++) {
                        if (fila.charAt(n) == '-') {
                            cobro = fila.substring(0, n - 1);
                            break;
                        }
                    }

                    switch (cobro) {
                        case "EFE":
                            IMPORTECOBRO = efesave[3];
                            SALDOCOBRO = efesave[3];
                            CODFORCOBRO = efesave[0];
                            break;
                        case "CHE":
                            insertarTablaCobranza("CHE");
                            break;
                        case "TAR":
                            IMPORTECOBRO = tarsave[5];
                            SALDOCOBRO = tarsave[5];
                            CODFORCOBRO = tarsave[0];
                            break;
                        case "NC":
                            IMPORTECOBRO = ncsave[5];
                            SALDOCOBRO = ncsave[5];
                            CODFORCOBRO = ncsave[0];
                            break;
                        default:
                            String fila2 = GuardarDef.get(c);
                            for (int x = 0; x < fila2.length(); x++) {
                                if (fila2.charAt(x) == '|') {
                                    CODFORCOBRO = fila2.substring(0, x - 1);
                                    break;
                                }
                            }
                            for (int x = fila2.length() - 1; x > 0; x--) {
                                if (fila2.charAt(x) == '|') {
                                    IMPORTECOBRO = fila2.substring(x + 2, fila2.length());
                                    SALDOCOBRO = IMPORTECOBRO;
                                    pos = x - 1;
                                    break;
                                }
                            }
                            c = c + 1;
                            break;
                    }

                    Cursor existeche = bd.rawQuery("SELECT CODCOBRANZA FROM COBRANZAS WHERE CODCOBRANZA = " + CODCOBRANZA + " AND CODFORCOBRO = " + CODFORCOBRO, null);
                    if (existeche.moveToFirst()) {
                        existe_cob = 1;
                    } else {
                        existe_cob = 0;
                    }
                    existeche.close();
                    if (existe_cob == 0) {
                        Ajerure.InsertCobranzaCab(CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA,
                                MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE,
                                TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, FECHACOBRO, TOTALDESCUENTO,
                                COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA,
                                VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO,
                                GPS_LATITUD, GPS_LONGITUD, "0", impreso);
                        // The local counter update is limited to the cobradorRec row.
                        bd.execSQL("UPDATE NUMERORECIBO SET ULTIMO = " + NUMCOMPROBANTE + " WHERE CODCOBRADOR = " + cobradorRec);
                        bd.execSQL("UPDATE CONFIGURACION SET INICIOFACTURA = " + NUMCOMPROBANTE);
                        Ajerure.InsertCajaCredito(CODFACTURACREDITO, CODCOBRANZA, CODMONEDA, CODFORCOBRO);

                    }


                }


                for (int i = 0; i < enviar.length; i++) {

                    Cursor maxD = bd.rawQuery("select MAX(CODAFECTADA) from FACTURAAFECTADA", null);
                    if (maxD.moveToFirst()) {
                        CODAFECTADA = maxD.getString(0);
                        if (CODAFECTADA != null) {
                            CODAFECTADA = maxD.getString(0);
                        } else {
                            CODAFECTADA = "0";
                        }
                        CODAFECTADA = Integer.toString(Integer.parseInt(CODAFECTADA) + 1);
                    }
                    maxD.close();
                    if (enviar[i] != null) {
                        String fila = enviar[i];

                        for (int n = 0; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                CODVENTA1 = fila.substring(0, n - 1);
                                pos = n + 1;
                                break;
                            }
                        }
                        for (int n = pos; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                NROCUOTA = fila.substring(pos + 1, n - 1);
                                pos = n + 1;
                                break;
                            }
                        }

                        if (pos < fila.length()) {
                            SALDOCUOTA = fila.substring(pos + 1, fila.length());
                        }
                        bd.execSQL(" UPDATE FACTURACOBRAR SET SALDOCUOTA =  SALDOCUOTA - " + SALDOCUOTA + " WHERE CODNUMEROCUOTA = " + NROCUOTA + " AND CODVENTA = " + CODVENTA1);
                        Ajerure.InsertFacturaAfectada(CODAFECTADA, CODUSUARIO, CODEMPRESA, CODCOBRANZA, CODMONEDA, CODFORCOBRO, NROCUOTA, CODVENTA1, SALDOCUOTA, FECGRA);
                    }


                }


                if (defsave != null) {
                    int cont = 0;
                    for (int i = 0; i < GuardarDef.size(); i++) {

                        Cursor maxD = bd.rawQuery("select MAX(CODDEFINIDO) from DEFINIDOS", null);

                        if (maxD.moveToFirst()) {
                            CODDEFINIDO = maxD.getString(0);
                            if (CODDEFINIDO != null) {
                                CODDEFINIDO = maxD.getString(0);
                            } else {
                                CODDEFINIDO = "0";
                            }
                            CODDEFINIDO = Integer.toString(Integer.parseInt(CODDEFINIDO) + 1);
                        }

                        String fila2 = GuardarDef.get(cont);
                        for (int x = 0; x < fila2.length(); x++) {
                            if (fila2.charAt(x) == '|') {
                                CODFORCOBRO = fila2.substring(0, x - 1);
                                break;
                            }
                        }
                        for (int x = fila2.length() - 1; x > 0; x--) {
                            if (fila2.charAt(x) == '|') {
                                IMPORTECOBRO = fila2.substring(x + 2, fila2.length());
                                pos = x - 1;
                                break;
                            }
                        }
                        for (int x = pos; x > 0; x--) {
                            if (fila2.charAt(x) == '|') {
                                DESDEFINIDO = fila2.substring(x + 2, pos - 1);
                                break;
                            }
                        }
                        cont++;
                        Ajerure.InsertDefinido(CODDEFINIDO, CODCOBRANZA, CODMONEDA, CODFORCOBRO, DESDEFINIDO, IMPORTECOBRO);
                        maxD.close();
                    }

                }


                if (chequesave.size() > 0) {


                    String chequenro = null;
                    String bancocheque = null;
                    String chequevenc = null;
                    String chequelibrador = null;
                    String codcobro = null;
                    String chequeimporte = null;
                    int n = 0;
                    int pos_che = 0;
                    for (int i = 0; i < chequesave.size(); i++) {

                        String fila = chequesave.get(i);
                        for (n = fila.length() - 1; n > 0; n--) {

                            if (fila.charAt(n) == '|') {
                                chequeimporte = fila.substring(n + 2, fila.length());

                                break;
                            }
                        }
                        for (n = 0; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                codcobro = fila.substring(0, n - 1);
                                pos_che = n + 1;
                                break;
                            }
                        }

                        for (int x1 = pos_che; x1 < fila.length(); x1++) {
                            if (fila.charAt(x1) == '|') {
                                pos_che = x1 + 1;
                                break;
                            }
                        }
                        for (n = pos_che; n < fila.length(); n++) {

                            if (fila.charAt(n) == '|') {
                                chequelibrador = fila.substring(pos_che + 1, n - 1);

                                pos_che = n + 1;
                                break;
                            }
                        }

                        for (n = pos_che; n < fila.length(); n++) {

                            if (fila.charAt(n) == '|') {
                                bancocheque = fila.substring(pos_che + 1, n - 1);

                                pos_che = n + 1;
                                break;
                            }
                        }


                        for (n = pos_che; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                chequenro = fila.substring(pos_che + 1, n - 1);
                                pos_che = n + 1;
                                break;
                            }
                        }


                        for (n = pos_che; n < fila.length(); n++) {

                            if (fila.charAt(n) == '|') {

                                chequevenc = fila.substring(pos_che + 1, n - 1);
                                break;
                            }

                        }
                        Ajerure.InsertChequeRecibido(chequenro, CODMONEDA, CODSUCURSAL, bancocheque, CODCOBRANZA, CODMONEDA, codcobro, "1", CODUSUARIO, CODEMPRESA, chequevenc, chequeimporte, COTIZACION1, COTIZACION2, FECGRA, chequelibrador, null);
                    }
                }


                if (tarsave != null) {

                    Ajerure.InsertTarjeta(CODCOBRANZA, CODMONEDA, tarsave[0], tarsave[2], tarsave[3], tarsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
                }


                if (ncsave != null) {


                    Ajerure.InsertNotaCredito(CODCOBRANZA, CODMONEDA, ncsave[0], "9", ncsave[3], ncsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
                }


                bd.close();


                if (Main.CONEX == 0) {
                    Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_LONG).show();

                    AlertDialog.Builder dialogo1 = new AlertDialog.Builder(CobranzaDetalle.this);
                    dialogo1.setTitle("Importante");
                    dialogo1.setMessage("¿ Desea imprimir comprobante?");
                    dialogo1.setCancelable(false);
                    dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                            imprimir(CODCOBRANZA);
                        }
                    });
                    dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                            cancelar();
                        }
                    });

                    dialogo1.show();

                }
            }

            if (Main.CONEX == 1) {
                try {

                    Statement st = Main.ConexionBD().createStatement();

                    ResultSet rs = st.executeQuery("select max(CODCOBRANZA) as MAXCOD from COBRANZAS");
                    if (rs.next()) {
                        CODCOBRANZAFINAL = String.valueOf(Integer.parseInt(rs.getString("MAXCOD")) + 1);
                    }
                    rs.close();
                    st.close();
                    int c = 0;
                    int cont = 0;
                    for (int i = 0; i < ListaDetalleMostrar.size(); i++) {

                        String fila = ListaDetalleMostrar.get(i);
                        for (int n = 0; n < fila.length(); n++) {
                            if (fila.charAt(n) == '-') {
                                pos = n;
                                cobro = fila.substring(0, n - 1);
                                break;
                            }
                        }

                        switch (cobro) {
                            case "EFE":
                                IMPORTECOBRO = efesave[3];
                                SALDOCOBRO = efesave[3];
                                CODFORCOBRO = efesave[0];
                                break;
                            case "CHE":
                                insertarTablaCobranzaServ("CHE", cont);
                                break;
                            case "TAR":
                                IMPORTECOBRO = tarsave[5];
                                SALDOCOBRO = tarsave[5];
                                CODFORCOBRO = tarsave[0];
                                break;
                            case "NC":
                                IMPORTECOBRO = ncsave[5];
                                SALDOCOBRO = ncsave[5];
                                CODFORCOBRO = ncsave[0];
                                break;
                            default:
                                String fila2 = GuardarDef.get(c);
                                for (int x = 0; x < fila2.length(); x++) {
                                    if (fila2.charAt(x) == '|') {
                                        CODFORCOBRO = fila2.substring(0, x - 1);
                                        break;
                                    }
                                }
                                for (int x = fila2.length() - 1; x > 0; x--) {
                                    if (fila2.charAt(x) == '|') {
                                        IMPORTECOBRO = fila2.substring(x + 2, fila2.length());
                                        SALDOCOBRO = IMPORTECOBRO;
                                        break;
                                    }
                                }
                                c = c + 1;
                                break;
                        }

                        Statement st2 = Main.ConexionBD().createStatement();
                        int ext = 0;
                        ResultSet rs3 = st2.executeQuery("select (CODCOBRANZA) as EXISTE from COBRANZAS WHERE CODCOBRANZA = " + CODCOBRANZAFINAL + " AND CODFORCOBRO = " + CODFORCOBRO);
                        if (rs3.next()) {
                            ext = 0;
                        } else {
                            ext = 1;
                        }


                        rs3.close();
                        st2.close();


                        if (ext == 1) {
                            // The three header statements are written into one text batch. Text
                            // columns are quoted; numeric ones are inserted as they stand.
                            sqlCobranza = "INSERT INTO COBRANZAS (CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD)  values (" + CODCOBRANZAFINAL + "," + CODUSUARIO + "," + CODEMPRESA + "," + CODSUCURSAL + "," + CODMONEDA + "," + MON_CODMONEDA + "," + MONEDARECIBO + "," + CODCOMPROBANTE + "," + CODCOBRADOR + "," + CODCLIENTE + "," + CODFORCOBRO + ",'" + NUMCOMPROBANTE + "'," + TIPCOBRO + "," + IMPORTECOBRO + "," + SALDOCOBRO + ",'" + FECHACOBRO + "'," + TOTALDESCUENTO + "," + COTIZACION1 + "," + COTIZACION2 + "," + COTIZACION1MR + "," + COTIZACION2MR + ",'" + FECGRA + "'," + VUELTOMR + ",'" + FECHAPROCESO + "'," + IMPORTERECIBO + "," + SALDORECIBO + ",'" + GPS_LATITUD + "','" + GPS_LONGITUD + "') \n\n" +
                                    "UPDATE NUMERORECIBO SET ULTIMO = " + NRORECIBO + " WHERE CODCOBRADOR = " + cobradorRec + " AND CODCOMPROBANTE = " + CODCOMPROBANTE + "" +
                                    " \n\nINSERT INTO CAJAFACTURASCREDITO ( CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) VALUES (" + CODCOBRANZAFINAL + "," + CODMONEDA + "," + CODFORCOBRO + ")";

                            PreparedStatement pst = Main.ConexionBD().prepareStatement(sqlCobranza);
                            pst.execute();


                        }

                    }


                } catch (SQLException e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    return;
                }

                for (int i = 0; i < enviar.length; i++) {
                    if (enviar[i] != null) {

                        String fila = enviar[i];

                        for (int n = 0; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                CODVENTA1 = fila.substring(0, n - 1);
                                pos = n + 1;
                                break;
                            }
                        }
                        for (int n = pos; n < fila.length(); n++) {
                            if (fila.charAt(n) == '|') {
                                NROCUOTA = fila.substring(pos + 1, n - 1);
                                pos = n + 1;
                                break;
                            }
                        }

                        if (pos < fila.length()) {
                            SALDOCUOTA = fila.substring(pos + 1, fila.length());
                        }
                        FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());

                        try {

                            // Each instalment is a separate batch, so the same @CODIGO name can be
                            // declared each time.
                            sqlAfectada =   "DECLARE @CODIGO AS NUMERIC(18) \n" +
                                    "BEGIN \n" +
                                    "       SET @CODIGO = (SELECT ISNULL(MAX(CODAFECTADA), 0) + 1 FROM FACTURAAFECTADA) \n" +
                                    "END \n" +
                                    "INSERT INTO FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA,CODCOBRANZA," +
                                    "CODMONEDA,CODFORCOBRO,CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA) " +
                                    "VALUES (@CODIGO,"+CODUSUARIO+","+CODEMPRESA+","+CODCOBRANZAFINAL+","+CODMONEDA +","+CODFORCOBRO+","+NROCUOTA+","+CODVENTA1+","+SALDOCUOTA+",'"+FECGRA+"') \n\n" +
                                    "UPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - " + SALDOCUOTA + " WHERE CODVENTA = " + CODVENTA1 + " AND CODNUMEROCUOTA = " + NROCUOTA ;

                            PreparedStatement pst = Main.ConexionBD().prepareStatement(sqlAfectada);
                            pst.execute();

                        } catch (SQLException e) {
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }


                }


                // DEFINIDOS rows are parameterised and numbered from the server maximum plus one.
                if (defsave != null) {
                    int cont = 0;
                    try {
                        for (int i = 0; i < GuardarDef.size(); i++) {


                            Statement st = Main.ConexionBD().createStatement();
                            ResultSet rs = st.executeQuery("select max(CODDEFINIDO) as MAXCOD from DEFINIDOS");

                            if (rs.next()) {
                                CODDEFINIDO = String.valueOf(Integer.parseInt(rs.getString("MAXCOD")) + 1);
                            }
                            st.close();
                            rs.close();

                            String fila2 = GuardarDef.get(cont);
                            for (int x = 0; x < fila2.length(); x++) {
                                if (fila2.charAt(x) == '|') {
                                    CODFORCOBRO = fila2.substring(0, x - 1);
                                    break;
                                }
                            }
                            for (int x = fila2.length() - 1; x > 0; x--) {
                                if (fila2.charAt(x) == '|') {
                                    IMPORTEDEF = fila2.substring(x + 2, fila2.length());
                                    pos = x - 1;
                                    break;
                                }
                            }
                            for (int x = pos; x > 0; x--) {
                                if (fila2.charAt(x) == '|') {
                                    DESDEFINIDO = fila2.substring(x + 2, pos - 1);
                                    break;
                                }
                            }

                            cont++;


                            PreparedStatement pst = Main.ConexionBD().prepareStatement("INSERT INTO DEFINIDOS (CODDEFINIDO,CODCOBRANZA,CODMONEDA,CODFORCOBRO,DESDEFINIDO, IMPORTE) VALUES(?,?,?,?,?,?)");

                            pst.setString(1, CODDEFINIDO);
                            pst.setString(2, CODCOBRANZAFINAL);
                            pst.setString(3, CODMONEDA);
                            pst.setString(4, CODFORCOBRO);
                            pst.setString(5, DESDEFINIDO);
                            pst.setString(6, IMPORTEDEF);

                            pst.execute();
                            pst.close();
                        }

                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }


                if (chequesave.size() > 0) {


                    String chequenro = null;
                    String bancocheque = null;
                    String chequevenc = null;
                    String chequelibrador = null;
                    String codcobro = null;
                    String chequeimporte = null;
                    int n = 0;
                    int pos_che = 0;

                    try {
                        for (int i = 0; i < chequesave.size(); i++) {

                            String fila = chequesave.get(i);
                            for (n = fila.length() - 1; n > 0; n--) {

                                if (fila.charAt(n) == '|') {
                                    chequeimporte = fila.substring(n + 2, fila.length());

                                    break;
                                }
                            }
                            for (n = 0; n < fila.length(); n++) {
                                if (fila.charAt(n) == '|') {
                                    codcobro = fila.substring(0, n - 1);
                                    pos_che = n + 1;
                                    break;
                                }
                            }

                            for (int x1 = pos_che; x1 < fila.length(); x1++) {
                                if (fila.charAt(x1) == '|') {
                                    pos_che = x1 + 1;
                                    break;
                                }
                            }
                            for (n = pos_che; n < fila.length(); n++) {

                                if (fila.charAt(n) == '|') {
                                    chequelibrador = fila.substring(pos_che + 1, n - 1);

                                    pos_che = n + 1;
                                    break;
                                }
                            }

                            for (n = pos_che; n < fila.length(); n++) {

                                if (fila.charAt(n) == '|') {
                                    bancocheque = fila.substring(pos_che + 1, n - 1);

                                    pos_che = n + 1;
                                    break;
                                }
                            }


                            for (n = pos_che; n < fila.length(); n++) {
                                if (fila.charAt(n) == '|') {
                                    chequenro = fila.substring(pos_che + 1, n - 1);
                                    pos_che = n + 1;
                                    break;
                                }
                            }


                            for (n = pos_che; n < fila.length(); n++) {

                                if (fila.charAt(n) == '|') {

                                    chequevenc = fila.substring(pos_che + 1, n - 1);
                                    break;
                                }

                            }


                            PreparedStatement pst = Main.ConexionBD().prepareStatement("INSERT INTO CHEQUERECIBIDO (NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO,CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO,CODESTADO,CODUSUARIO,CODEMPRESA, FECHAVCTO,IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR, CODCREDITO) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                            pst.setString(1, chequenro);
                            pst.setString(2, CODMONEDA);
                            pst.setString(3, CODSUCURSAL);
                            pst.setString(4, bancocheque);
                            pst.setString(5, CODCOBRANZAFINAL);
                            pst.setString(6, CODMONEDA);
                            pst.setString(7, codcobro);
                            pst.setString(8, "1");
                            pst.setString(9, CODUSUARIO);
                            pst.setString(10, CODEMPRESA);
                            pst.setString(11, chequevenc);
                            pst.setString(12, chequeimporte);
                            pst.setString(13, COTIZACION1);
                            pst.setString(14, COTIZACION2);
                            pst.setString(15, FECGRA);
                            pst.setString(16, chequelibrador);
                            pst.setString(17, null);
                            pst.execute();
                            pst.close();

                        }

                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }


                if (tarsave != null) {


                    try {
                        PreparedStatement pst = Main.ConexionBD().prepareStatement("INSERT INTO TARJETA (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODTARJETA,NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2) VALUES(?,?,?,?,?,?,?,?,?,?)");
                        pst.setString(1, CODCOBRANZAFINAL);
                        pst.setString(2, CODMONEDA);
                        pst.setString(3, tarsave[0]);
                        pst.setString(4, tarsave[2]);
                        pst.setString(5, tarsave[3]);
                        pst.setString(6, tarsave[5]);
                        pst.setString(7, "0");
                        pst.setString(8, CODMONEDA);
                        pst.setString(9, COTIZACION1);
                        pst.setString(10, COTIZACION2);
                        pst.execute();
                        pst.close();

                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        return;
                    }


                }


                if (ncsave != null) {


                    try {
                        PreparedStatement pst = Main.ConexionBD().prepareStatement("INSERT INTO NOTACREDITO (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE,NUMNOTACREDITO,IMPORTE,ESTADO,CODMONEDANC,COTIZACION1, COTIZACION2, CODDEVOLUCION) VALUES(?,?,?,?,?,?,?,?,?,?,?)");
                        pst.setString(1, CODCOBRANZAFINAL);
                        pst.setString(2, CODMONEDA);
                        pst.setString(3, ncsave[0]);
                        pst.setString(4, "9");
                        pst.setString(5, ncsave[3]);
                        pst.setString(6, ncsave[5]);
                        pst.setString(7, "0");
                        pst.setString(8, CODMONEDA);
                        pst.setString(9, COTIZACION1);
                        pst.setString(10, COTIZACION2);
                        pst.setString(11, null);
                        pst.execute();
                        pst.close();
                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }


                // The same verification as in Grabar2_ant marks the local receipt as sent when the
                // server count is positive.
                AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                SQLiteDatabase bd = admin.getWritableDatabase();
                try {
                    Statement st = Main.ConexionBD().createStatement();
                    ResultSet rs = st.executeQuery("select COUNT(CODCOBRANZA) as MAXCODC from COBRANZAS where CODCOBRANZA = " + CODCOBRANZAFINAL);
                    if (rs.next()) {
                        if (rs.getInt("MAXCODC") > 0) {
                            bd.execSQL("UPDATE COBRANZAS SET ENVIADO = 1 WHERE CODCOBRANZA = " + CODCOBRANZA);
                            Toast.makeText(getApplicationContext(), "COBRANZA ENVIADA Y GUARDADA", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_LONG).show();
                        }
                    }
                    rs.close();
                    st.close();
                    bd.close();
                    admin.close();
                } catch (SQLException e) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                }


                carrito.setAdapter(null);


                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(CobranzaDetalle.this);
                dialogo1.setTitle("Importante");
                dialogo1.setMessage("¿ Desea imprimir comprobante?");
                dialogo1.setCancelable(false);
                dialogo1.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        imprimir(CODCOBRANZA);
                    }
                });
                dialogo1.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        cancelar();
                    }
                });

                dialogo1.show();

            }

        }
    }



    /**
     * Envía el correo a los destinatarios registrados en la base de datos.
     *
     * @param body El cuerpo del correo electrónico.
     */
    public void envio_correo(String body) {

            // Consultar los correos electrónicos desde la base de datos
            List<String> listaCorreos = consultarCorreosDestinatarios();
            // The stored addresses are joined into one comma-separated recipient string.
            String destinatarios = String.join(",", listaCorreos);
            // The subject is fixed and the HTML body comes from Grabar2; execute() hands the
            // message to EnviarCorreo.
            EnviarCorreo enviar = new EnviarCorreo(this, destinatarios, "RECIBO EMITIDO DESDE VALMORA MOVIL", body);
            enviar.execute();

    }

    /**
     * Reads every stored recipient address, trimmed on the right. NULL and empty values are
     * filtered out in SQL; a value made only of spaces passes the filter and comes back empty
     * after RTRIM.
     */
    public List<String> consultarCorreosDestinatarios() {
        List<String> correos = new ArrayList<>();

        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();

        Cursor fila = bd.rawQuery(
                "SELECT RTRIM(EMAIL) FROM CORREOSDESTINATARIOS WHERE EMAIL IS NOT NULL AND EMAIL != ''", null);

        while (fila.moveToNext()) {
            String correo = fila.getString(0);
            correos.add(correo);
        }

        fila.close();
        bd.close();

        return correos;
    }

    /**
     * Builds the client part of the e-mail by matching the trimmed client code, and shows
     * NUMCLIENTE under the RUC label. Returns an empty fragment when no client matches.
     */
    public String ConsultarCliente() {

        String body = "";
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();

        Cursor fila = bd.rawQuery("SELECT NUMCLIENTE, RTRIM(NOMBRE), RTRIM(APELLIDO) FROM CLIENTES WHERE RTRIM(CODCLIENTE) = ?", new String[]{CODCLIENTE});

        if (fila.moveToFirst()) {

            String numcli = fila.getString(0);
            String nombre = fila.getString(1);
            String apellido = fila.getString(2);

            body += "<strong>Nombre del Cliente: </strong>" + nombre + " " + apellido + "<br><br><strong>RUC del Cliente: </strong>" + numcli + "<br><br>";

        }

        fila.close();
        bd.close();

        return body;
    }

    /**
     * Returns the invoice number of the sale held in CODVENTA1, so it must be called right after
     * an instalment string has been split. Returns "" when the sale is not found.
     */
    public String ConsultarVenta() {
        String numventa = "";
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();

        Cursor fila = bd.rawQuery("SELECT RTRIM(NUMVENTA) FROM VENTAS WHERE RTRIM(CODVENTA) = ?", new String[]{String.valueOf(CODVENTA1)});
        if (fila.moveToFirst()) {
            numventa = fila.getString(0);
        }
        fila.close();
        bd.close();

        return numventa;
    }

    /**
     * Returns the description of the payment code held in CODFORCOBRO at call time. Grabar2 calls
     * it right after splitting each GuardarDef entry.
     */
    public String ConsultarFormaCobro() {
        String FormaCobro = "";
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();

        Cursor fila = bd.rawQuery("SELECT RTRIM(DESFORCOBRO) FROM TIPOFORMACOBRO WHERE RTRIM(CODFORCOBRO) = ?", new String[]{String.valueOf(CODFORCOBRO)});
        if (fila.moveToFirst()) {
            FormaCobro = fila.getString(0);
        }
        fila.close();
        bd.close();

        return FormaCobro;
    }

    /**
     * Builds the collector line of the e-mail from the trimmed collector code, or "" when none
     * matches.
     */
    public String ConsultarCobrador() {

        String body = "";
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();

        Cursor fila = bd.rawQuery("SELECT RTRIM(DESCOBRADOR) AS COBRADOR FROM COBRADOR WHERE RTRIM(CODCOBRADOR) = ?", new String[]{CODCOBRADOR});
        if (fila.moveToFirst()) {
            String nombre = fila.getString(0);
            body += "<strong>Realizado por el Cobrador: </strong>" + nombre + "<br>";
        }
        fila.close();
        bd.close();

        return body;
    }

    /**
     * Save routine called from DeseaGuardar. After the location check it fills the shared header
     * fields and writes the receipt locally: headers, instalment debits, other-kind payments,
     * cheques, card and credit note. If Main.CONEX is 1 it then composes one server transaction in
     * T-SQL, e-mails a summary and hands the transaction to EnviarCobranzaService before offering
     * to print. Any exception is caught at the end and shown as a toast.
     */
    public void Grabar2() {
        // The HTML e-mail body ends with the label for the receipt number, which is appended once
        // NUMCOMPROBANTE is known.
        String body = "<div style='font-family: Arial, sans-serif; font-size: 14px; color: #333;'>" +
                "<div style='text-align: center;'><strong>Estimado/a Directivo/va.</strong></div><br>" +
                "Les informamos que se ha registrado un movimiento en cobro facturas crédito desde la aplicación móvil VALMORA COBRANZAS.<br><br>" +
                "<strong>Tipo de movimiento: </strong>Recibo emitido a un cliente.<br><br>" +
                "<strong>Tipo de comprobante:</strong> RECIBO.<br><br>" +
                "<strong>Número de comprobante: </strong>";
        // Disabled to block a second save; only the location retry re-enables it.
        guardar.setEnabled(false);
        try {
            // An empty coordinate stops the save and offers a retry that restarts location
            // updates.
            if (GPS_LONGITUD.equals("") || GPS_LATITUD.equals("")) {
                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
                dialogo1.setTitle("Atención");
                dialogo1.setMessage("No se encuentra localizacion");
                dialogo1.setCancelable(false);
                dialogo1.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        guardar.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();
                        locationStart();
                    }
                });

                dialogo1.show();
            } else {

                // Must run before cotizacion is copied into the COTIZACION2 fields.
                traerCotizacion();
                CODSUCURSAL = "17";
                CODUSUARIO = "1";
                CODEMPRESA = "1";

                MON_CODMONEDA = CODMONEDA;
                MONEDARECIBO = CODMONEDA;
                // The receipt number from the extras becomes the comprobante number of every
                // header and the new value of the counters.
                NUMCOMPROBANTE = NRORECIBO;
                TIPCOBRO = "1";
                FECHACOBRO = FECHACOB;
                TOTALDESCUENTO = "0";
                IMPORTERECIBO = importecobro;
                SALDORECIBO = "0";
                COTIZACION1 = "1";
                COTIZACION2 = cotizacion;
                COTIZACION1MR = "1";
                COTIZACION2MR = cotizacion;
                FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                // IMPORTERECIBO is the totalpendiente extra, parsed as a double and shown with
                // dots; "150000" becomes "150.000".
                body += NUMCOMPROBANTE +"<br><br><strong> Monto Total: </strong>" + ponerPuntos(Double.parseDouble(IMPORTERECIBO)) +
                        "<br><br> <strong>Fecha cobro: </strong>" + FECHACOBRO +"<br><br>";
                // The client and collector fragments are empty strings when no row matches, so the
                // body still builds.
                body += ConsultarCliente();
                // Obtener información del cobrador
                body += ConsultarCobrador();
                // Obtener información sobre la forma de cobro
                body += "<br><strong>Forma de Cobro: </strong><br>";


                if (vuelto.getText().toString().length() < 4) {
                    VUELTOMR = vuelto.getText().toString();
                } else {
                    VUELTOMR = vuelto.getText().toString().replace(".", "");
                }
                FECHAPROCESO = FECHACOB;
                cobradorRec = CODCOBRADOR;
                if (CODCOBRADOR.equals("12")) // el cobrador 12 usa la numeración de recibos del cobrador 10
                {
                    cobradorRec = "10";
                }
                // The returned connection is discarded; only Main.CONEX is read below.
                Main.ConexionBD();
                // The local copy is written for CONEX 0 or 1.
                if (Main.CONEX == 1 || Main.CONEX == 0) {
                    AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                    SQLiteDatabase bd = admin.getWritableDatabase();
                    // The next local code is max plus one, or 1 on an empty table.
                    Cursor max = bd.rawQuery("select MAX(CODCOBRANZA), MAX(IMPRESO) from COBRANZAS", null);
                    if (max.moveToFirst()) {
                        CODCOBRANZA = max.getString(0);
                        impreso = max.getString(1);
                        if (CODCOBRANZA != null) {
                            CODCOBRANZA = max.getString(0);
                        } else {
                            CODCOBRANZA = "0";
                        }
                        CODCOBRANZA = Integer.toString(Integer.parseInt(CODCOBRANZA) + 1);
                    }

                    // Same query again, so CODFACTURACREDITO equals CODCOBRANZA.
                    Cursor max1 = bd.rawQuery("select MAX(CODCOBRANZA) from COBRANZAS", null);
                    if (max1.moveToFirst()) {
                        CODFACTURACREDITO = max1.getString(0);
                        if (CODFACTURACREDITO != null) {
                            CODFACTURACREDITO = max1.getString(0);
                        } else {
                            CODFACTURACREDITO = "0";
                        }
                        CODFACTURACREDITO = Integer.toString(Integer.parseInt(CODFACTURACREDITO) + 1);
                    }
                    max1.close();
                    max.close();


                    AjerureSQLite Ajerure = new AjerureSQLite(getApplicationContext());


                    int c = 0;
                    // Writes one local header per distinct payment code: each row fills the header
                    // fields for its kind, and a header is inserted only if none exists for this
                    // receipt and code.
                    for (int i = 0; i < ListaDetalleMostrar.size(); i++) {

                        String fila = ListaDetalleMostrar.get(i);
                        for (int n = 0; n < fila.length(); n++) {
                            if (fila.charAt(n) == '-') {
                                cobro = fila.substring(0, n - 1);
                                break;
                            }
                        }

                        switch (cobro) {
                            case "EFE":
                                IMPORTECOBRO = efesave[3];
                                SALDOCOBRO = efesave[3];
                                CODFORCOBRO = efesave[0];
                                break;
                            case "CHE":
                                // All cheques form one header whose amount is their sum; later
                                // cheque rows are caught by the duplicate check below.
                                insertarTablaCobranza("CHE");
                                break;
                            case "TAR":
                                IMPORTECOBRO = tarsave[5];
                                SALDOCOBRO = tarsave[5];
                                CODFORCOBRO = tarsave[0];
                                break;
                            case "NC":
                                IMPORTECOBRO = ncsave[5];
                                SALDOCOBRO = ncsave[5];
                                CODFORCOBRO = ncsave[0];
                                break;
                            default:
                                // The n-th other-kind row reads the n-th GuardarDef entry, since
                                // both follow list order.
                                String fila2 = GuardarDef.get(c);
                                for (int x = 0; x < fila2.length(); x++) {
                                    if (fila2.charAt(x) == '|') {
                                        CODFORCOBRO = fila2.substring(0, x - 1);
                                        break;
                                    }
                                }
                                for (int x = fila2.length() - 1; x > 0; x--) {
                                    if (fila2.charAt(x) == '|') {
                                        IMPORTECOBRO = fila2.substring(x + 2, fila2.length());
                                        SALDOCOBRO = IMPORTECOBRO;
                                        pos = x - 1;
                                        break;
                                    }
                                }
                                c = c + 1;
                                break;
                        }

                        // The receipt code and payment code are written into the SQL text and must
                        // be numeric.
                        Cursor existeche = bd.rawQuery("SELECT CODCOBRANZA FROM COBRANZAS WHERE CODCOBRANZA = " + CODCOBRANZA + " AND CODFORCOBRO = " + CODFORCOBRO, null);
                        if (existeche.moveToFirst()) {
                            existe_cob = 1;
                        } else {
                            existe_cob = 0;
                        }
                        existeche.close();
                        if (existe_cob == 0) {
                            // The last two arguments are the literal "0".
                            Ajerure.InsertCobranzaCab(CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA,
                                    MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE,
                                    TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, FECHACOBRO, TOTALDESCUENTO,
                                    COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA,
                                    VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO,
                                    GPS_LATITUD, GPS_LONGITUD, "0", "0");
                            // These updates use bound parameters. The local counter row is chosen
                            // by CODCOBRADOR, while the server batch below uses cobradorRec.
                            bd.execSQL("UPDATE NUMERORECIBO SET ULTIMO = ? WHERE CODCOBRADOR = ?", new Object[]{NUMCOMPROBANTE, CODCOBRADOR});
                            bd.execSQL("UPDATE CONFIGURACION SET INICIOFACTURA = ?", new Object[]{NUMCOMPROBANTE});
                            Ajerure.InsertCajaCredito(CODFACTURACREDITO, CODCOBRANZA, CODMONEDA, CODFORCOBRO);

                        }


                    }


                    // Instalment strings are split and applied locally, with the same format as in
                    // the other save methods.
                    for (int i = 0; i < enviar.length; i++) {

                        // CODAFECTADA is recomputed on every pass, so consecutive inserts get
                        // consecutive codes.
                        Cursor maxD = bd.rawQuery("select MAX(CODAFECTADA) from FACTURAAFECTADA", null);
                        if (maxD.moveToFirst()) {
                            CODAFECTADA = maxD.getString(0);
                            if (CODAFECTADA != null) {
                                CODAFECTADA = maxD.getString(0);
                            } else {
                                CODAFECTADA = "0";
                            }
                            CODAFECTADA = Integer.toString(Integer.parseInt(CODAFECTADA) + 1);
                        }
                        maxD.close();
                        if (enviar[i] != null) {
                            String fila = enviar[i];

                            // "105 | 2 | 50000" gives CODVENTA1 "105", NROCUOTA "2" and SALDOCUOTA
                            // "50000".
                            for (int n = 0; n < fila.length(); n++) {
                                if (fila.charAt(n) == '|') {
                                    CODVENTA1 = fila.substring(0, n - 1);
                                    pos = n + 1;
                                    break;
                                }
                            }
                            for (int n = pos; n < fila.length(); n++) {
                                if (fila.charAt(n) == '|') {
                                    NROCUOTA = fila.substring(pos + 1, n - 1);
                                    pos = n + 1;
                                    break;
                                }
                            }

                            if (pos < fila.length()) {
                                SALDOCUOTA = fila.substring(pos + 1, fila.length());
                            }
                            // The instalment's balance column drops by the parsed amount: 80000
                            // paid with 50000 leaves 30000.
                            bd.execSQL(" UPDATE FACTURACOBRAR SET SALDOCUOTA =  SALDOCUOTA - ? WHERE CODNUMEROCUOTA = ? AND CODVENTA = ?", new Object[]{SALDOCUOTA, NROCUOTA, CODVENTA1});
                            // The FACTURAAFECTADA row uses the CODFORCOBRO left by the header
                            // loop.
                            Ajerure.InsertFacturaAfectada(CODAFECTADA, CODUSUARIO, CODEMPRESA, CODCOBRANZA, CODMONEDA, CODFORCOBRO, NROCUOTA, CODVENTA1, SALDOCUOTA, FECGRA);
                        }


                    }


                    // Each GuardarDef entry becomes a DEFINIDOS row with its own max-plus-one
                    // code.
                    if (defsave != null) {
                        int cont = 0;
                        for (int i = 0; i < GuardarDef.size(); i++) {

                            Cursor maxD = bd.rawQuery("select MAX(CODDEFINIDO) from DEFINIDOS", null);

                            if (maxD.moveToFirst()) {
                                CODDEFINIDO = maxD.getString(0);
                                if (CODDEFINIDO != null) {
                                    CODDEFINIDO = maxD.getString(0);
                                } else {
                                    CODDEFINIDO = "0";
                                }
                                CODDEFINIDO = Integer.toString(Integer.parseInt(CODDEFINIDO) + 1);
                            }
                            maxD.close();

                            String fila2 = GuardarDef.get(cont);
                            for (int x = 0; x < fila2.length(); x++) {
                                if (fila2.charAt(x) == '|') {
                                    CODFORCOBRO = fila2.substring(0, x - 1);
                                    break;
                                }
                            }
                            // The amount is after the last '|'. pos is the space before that '|',
                            // and the backward scan starts there.
                            for (int x = fila2.length() - 1; x > 0; x--) {
                                if (fila2.charAt(x) == '|') {
                                    IMPORTECOBRO = fila2.substring(x + 2, fila2.length());
                                    pos = x - 1;
                                    break;
                                }
                            }
                            for (int x = pos; x > 0; x--) {
                                if (fila2.charAt(x) == '|') {
                                    // For "4 | TRF | X | REF123 | 20000" the last '|' is at 21, so
                                    // pos is 20. The scan back finds '|' at 12, and substring(14,
                                    // 20) gives "REF123".
                                    DESDEFINIDO = fila2.substring(x + 2, pos);
                                    break;
                                }
                            }
                            cont++;
                            Ajerure.InsertDefinido(CODDEFINIDO, CODCOBRANZA, CODMONEDA, CODFORCOBRO, DESDEFINIDO, IMPORTECOBRO);


                        }

                    }


                    // Each cheque string yields drawer, bank, number, due date and amount, as in
                    // the other save methods.
                    if (chequesave.size() > 0) {


                        String chequenro = null;
                        String bancocheque = null;
                        String chequevenc = null;
                        String chequelibrador = null;
                        String codcobro = null;
                        String chequeimporte = null;
                        int n = 0;
                        int pos_che = 0;
                        for (int i = 0; i < chequesave.size(); i++) {

                            String fila = chequesave.get(i);
                            for (n = fila.length() - 1; n > 0; n--) {

                                if (fila.charAt(n) == '|') {
                                    chequeimporte = fila.substring(n + 2, fila.length());

                                    break;
                                }
                            }
                            for (n = 0; n < fila.length(); n++) {
                                if (fila.charAt(n) == '|') {
                                    codcobro = fila.substring(0, n - 1);
                                    pos_che = n + 1;
                                    break;
                                }
                            }

                            for (int x1 = pos_che; x1 < fila.length(); x1++) {
                                if (fila.charAt(x1) == '|') {
                                    pos_che = x1 + 1;
                                    break;
                                }
                            }
                            for (n = pos_che; n < fila.length(); n++) {

                                if (fila.charAt(n) == '|') {
                                    chequelibrador = fila.substring(pos_che + 1, n - 1);

                                    pos_che = n + 1;
                                    break;
                                }
                            }

                            for (n = pos_che; n < fila.length(); n++) {

                                if (fila.charAt(n) == '|') {
                                    bancocheque = fila.substring(pos_che + 1, n - 1);

                                    pos_che = n + 1;
                                    break;
                                }
                            }


                            for (n = pos_che; n < fila.length(); n++) {
                                if (fila.charAt(n) == '|') {
                                    chequenro = fila.substring(pos_che + 1, n - 1);
                                    pos_che = n + 1;
                                    break;
                                }
                            }


                            for (n = pos_che; n < fila.length(); n++) {

                                if (fila.charAt(n) == '|') {

                                    chequevenc = fila.substring(pos_che + 1, n - 1);
                                    break;
                                }

                            }
                            Ajerure.InsertChequeRecibido(chequenro, CODMONEDA, CODSUCURSAL, bancocheque, CODCOBRANZA, CODMONEDA, codcobro, "1", CODUSUARIO, CODEMPRESA, chequevenc, chequeimporte, COTIZACION1, COTIZACION2, FECGRA, chequelibrador, null);
                        }
                    }


                    if (tarsave != null) {

                        Ajerure.InsertTarjeta(CODCOBRANZA, CODMONEDA, tarsave[0], tarsave[2], tarsave[3], tarsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
                    }


                    if (ncsave != null) {


                        Ajerure.InsertNotaCredito(CODCOBRANZA, CODMONEDA, ncsave[0], "9", ncsave[3], ncsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
                    }


                    // The local copy is complete at this point.
                    bd.close();


                    // Without a connection the user is told the receipt will be sent later and may
                    // print it; no e-mail is built.
                    if (Main.CONEX == 0) {
                        Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_LONG).show();

                        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(CobranzaDetalle.this);
                        dialogo1.setTitle("Importante");
                        dialogo1.setMessage("¿ Desea imprimir comprobante?");
                        dialogo1.setCancelable(false);
                        dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogo1, int id) {
                                imprimir(CODCOBRANZA);
                            }
                        });
                        dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogo1, int id) {
                                cancelar();
                            }

                        });

                        dialogo1.show();

                    }
                }

                // Server path. Nothing is executed here: the statements are built as text and
                // joined into one T-SQL batch that the service runs. Every piece reads @CODIGO, so
                // the header block that declares it must come first.
                if (Main.CONEX == 1) {
                    try {
                        // Reset so a repeated call does not carry old statements.
                        sqlCobranza = "";
                        int c = 0;
                        int cont = 0;
                        for (int i = 0; i < ListaDetalleMostrar.size(); i++) {
                            String fila = ListaDetalleMostrar.get(i);
                            for (int n = 0; n < fila.length(); n++) {
                                if (fila.charAt(n) == '-') {
                                    pos = n;
                                    cobro = fila.substring(0, n - 1);
                                    break;
                                }
                            }

                            String codigoTipoSQL = "";
                            String consultaCodigo = "";

                            // Besides setting the header fields, each kind adds an e-mail line
                            // with its amount.
                            switch (cobro) {
                                case "EFE":
                                    IMPORTECOBRO = efesave[3];
                                    SALDOCOBRO = efesave[3];
                                    CODFORCOBRO = efesave[0];
                                    // efesave[2] is shown under the Moneda label.
                                    body += "<ul><li>Efectivo. <strong>Monto: </strong>" + ponerPuntos(Double.parseDouble(IMPORTECOBRO)) + " <strong>Moneda: </strong>" + efesave[2] + "</li></ul>";
                                    break;
                                case "CHE":
                                    // cont stays 0, so each CHE row recomputes the sum of every
                                    // cheque, and that sum is what the e-mail shows.
                                    insertarTablaCobranzaServ("CHE", cont);
                                    // Splitting the shown row on '-' puts the pieces at fixed
                                    // indexes only while no field contains a hyphen; index 7 is
                                    // the eighth piece.
                                    String[] partes = fila.split("-");
                                    body += "<ul><li>Cheque. <strong>Monto: </strong>" + ponerPuntos(Double.parseDouble(IMPORTECOBRO)) + " <strong>Moneda: </strong>" + partes[7] + "</li></ul>";
                                    break;
                                case "TAR":
                                    IMPORTECOBRO = tarsave[5];
                                    SALDOCOBRO = tarsave[5];
                                    CODFORCOBRO = tarsave[0];
                                    body += "<ul><li>Tarjeta. <strong>Monto: </strong>" + ponerPuntos(Double.parseDouble(IMPORTECOBRO)) + " <strong>Moneda: </strong>" + tarsave[4] + "</li></ul>";
                                    break;
                                case "NC":
                                    IMPORTECOBRO = ncsave[5];
                                    SALDOCOBRO = ncsave[5];
                                    CODFORCOBRO = ncsave[0];
                                    body += "<ul><li>Nota de Crédito. <strong>Monto: </strong>" + ponerPuntos(Double.parseDouble(IMPORTECOBRO)) + " <strong>Moneda: </strong>" + ncsave[4] + "</li></ul>";
                                    break;
                                default:

                                    // Other-kind rows get no e-mail line here; their descriptions
                                    // are added in the DEFINIDOS loop below.
                                    String fila2 = GuardarDef.get(c);
                                    for (int x = 0; x < fila2.length(); x++) {
                                        if (fila2.charAt(x) == '|') {
                                            CODFORCOBRO = fila2.substring(0, x - 1);
                                            break;
                                        }
                                    }
                                    for (int x = fila2.length() - 1; x > 0; x--) {
                                        if (fila2.charAt(x) == '|') {
                                            IMPORTECOBRO = fila2.substring(x + 2, fila2.length());
                                            SALDOCOBRO = IMPORTECOBRO;

                                            break;
                                        }
                                    }
                                    c = c + 1;
                                    break;
                            }
                            // The first row starts the batch, and later rows continue inside it.
                            if (i == 0) {
                                // The first row opens the TRY block and the named transaction,
                                // declares the shared variables, and reserves the server code as
                                // MAX(CODCOBRANZA) + 1.
                                codigoTipoSQL = "BEGIN TRY \n" +
                                        " BEGIN TRANSACTION CobranzaMovil \n" +
                                        " DECLARE @CODIGO AS NUMERIC(18), @EXISTE AS NUMERIC(18), @NUMERO AS NUMERIC(5), @PCHEQUE AS NUMERIC(18) \n" +
                                        "BEGIN\n" +
                                        "\tSET @CODIGO = (SELECT ISNULL(MAX(CODCOBRANZA), 0) + 1 FROM COBRANZAS) \n";
                                // Returns the reserved code as a result set at the end of the
                                // first header block.
                                consultaCodigo = "SELECT @CODIGO AS MAXCOD ";
                            } else {
                                // Later rows keep the @CODIGO set by the first block.
                                codigoTipoSQL = "BEGIN\n" +
                                        "\t/*SET @CODIGO = */ \n";
                                consultaCodigo = "";
                            }

                            // @NUMERO is the row index. Row 0 reserves a new code if @CODIGO is
                            // already taken; later rows count, in @PCHEQUE, the headers that
                            // already exist with the same code and payment code. The header,
                            // counter update and CAJAFACTURASCREDITO row are written only when
                            // @PCHEQUE is 0, which mirrors the local duplicate check: a second
                            // cheque row adds nothing.
                            sqlCobranza += codigoTipoSQL + "\tSET @EXISTE = (SELECT ISNULL(MAX(CODCOBRANZA),0) FROM COBRANZAS WHERE CODCOBRANZA = @CODIGO)\n\tSET @NUMERO = " + i + "\n" +
                                    "END \n" +
                                    "IF @NUMERO = 0 BEGIN \n" +
                                    " \tIF @EXISTE > 0 BEGIN\n" +
                                    "\t\tSET @CODIGO = (SELECT ISNULL(MAX(CODCOBRANZA), 0) + 1 FROM COBRANZAS)\n" +
                                    "\tEND \n" +
                                    "END \n" +
                                    "IF @NUMERO <> 0 BEGIN\n" +
                                    "\tSET @PCHEQUE = (SELECT COUNT(CODCOBRANZA) FROM COBRANZAS WHERE CODCOBRANZA = @CODIGO AND CODFORCOBRO = " + numeroSql(CODFORCOBRO) + ")\n" +
                                    "END ELSE BEGIN\n" +
                                    "\tSET @PCHEQUE = 0\n" +
                                    "END" +
                                    "\n IF @PCHEQUE = 0 BEGIN \n " +
                                    "INSERT INTO COBRANZAS (CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, " +
                                    "CODCOMPROBANTE, CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, " +
                                    "SALDOCOBRO, FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, VUELTOMR, " +
                                    "FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD)  values (@CODIGO," + numeroSql(CODUSUARIO) + "," + numeroSql(CODEMPRESA) + "," + numeroSql(CODSUCURSAL) + "," + numeroSql(CODMONEDA) + "," + numeroSql(MON_CODMONEDA) + "," + numeroSql(MONEDARECIBO) + "," +
                                    numeroSql(CODCOMPROBANTE) + "," + numeroSql(CODCOBRADOR) + "," + numeroSql(CODCLIENTE) + "," + numeroSql(CODFORCOBRO) + ",'" + textoSql(NUMCOMPROBANTE) + "'," + numeroSql(TIPCOBRO) + "," + numeroSql(IMPORTECOBRO) + "," +
                                    numeroSql(SALDOCOBRO) + ",'" + textoSql(FECHACOBRO) + "'," + numeroSql(TOTALDESCUENTO) + "," + numeroSql(COTIZACION1) + "," + numeroSql(COTIZACION2) + "," + numeroSql(COTIZACION1MR) + "," + numeroSql(COTIZACION2MR) + ",'" + textoSql(FECGRA) + "'," +
                                    numeroSql(VUELTOMR) + ",'" + textoSql(FECHAPROCESO) + "'," + numeroSql(IMPORTERECIBO) + "," + numeroSql(SALDORECIBO) + ",'" + textoSql(GPS_LATITUD) + "','" + textoSql(GPS_LONGITUD) + "') " +
                                    "\n\n" +
                                    "UPDATE NUMERORECIBO SET ULTIMO = " + numeroSql(NRORECIBO) + " WHERE CODCOBRADOR = " + numeroSql(cobradorRec) + " AND CODCOMPROBANTE = " + numeroSql(CODCOMPROBANTE) + " " +
                                    "\n\n" +
                                    "INSERT INTO CAJAFACTURASCREDITO ( CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) VALUES (@CODIGO," + numeroSql(CODMONEDA) + "," + numeroSql(CODFORCOBRO) + ")\n" +
                                    "END " + consultaCodigo + " \n";

                        }

                    } catch (Exception e) {
                        // A failure while building the header SQL, for example a non-numeric value
                        // in numeroSql, returns after the local copy was written. Nothing is sent
                        // and no e-mail goes out.
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        return;
                    }

                    sqlAfectada = "";
                    // Each instalment adds its sale's invoice number to this list.
                    body += "<strong>Facturas Afectadas:</strong><br>";
                    for (int i = 0; i < enviar.length; i++) {
                        if (enviar[i] != null) {

                            String fila = enviar[i];

                            for (int n = 0; n < fila.length(); n++) {
                                if (fila.charAt(n) == '|') {
                                    CODVENTA1 = fila.substring(0, n - 1);
                                    pos = n + 1;
                                    break;
                                }
                            }
                            for (int n = pos; n < fila.length(); n++) {
                                if (fila.charAt(n) == '|') {
                                    NROCUOTA = fila.substring(pos + 1, n - 1);
                                    pos = n + 1;
                                    break;
                                }
                            }

                            if (pos < fila.length()) {
                                SALDOCUOTA = fila.substring(pos + 1, fila.length());
                            }
                            FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());

                            try {

                                // Each instalment gets its own @CODIGOAFi, computed from
                                // MAX(CODAFECTADA) + 1 after the previous insert in the same
                                // batch, and points at the shared @CODIGO.
                                sqlAfectada = sqlAfectada + "\n DECLARE @CODIGOAF" + String.valueOf(i) + " AS NUMERIC(18) \n" +
                                        "BEGIN \n" +
                                        "       SET @CODIGOAF" + String.valueOf(i) + "= (SELECT ISNULL(MAX(CODAFECTADA), 0) + 1 FROM FACTURAAFECTADA) \n" +
                                        "END \n" +
                                        "INSERT INTO FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA,CODCOBRANZA," +
                                        "CODMONEDA,CODFORCOBRO,CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA) " +
                                        "VALUES (@CODIGOAF" + String.valueOf(i) + "," + numeroSql(CODUSUARIO) + "," + numeroSql(CODEMPRESA) + ",@CODIGO," + numeroSql(CODMONEDA) + "," + numeroSql(CODFORCOBRO) + "," + numeroSql(NROCUOTA) + "," + numeroSql(CODVENTA1) + "," + numeroSql(SALDOCUOTA) + ",'" + textoSql(FECGRA) + "') \n\n" +
                                        "UPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - " + numeroSql(SALDOCUOTA) + " WHERE CODVENTA = " + numeroSql(CODVENTA1) + " AND CODNUMEROCUOTA = " + numeroSql(NROCUOTA) + "\n";

                                // ConsultarVenta reads the CODVENTA1 just parsed, so this must
                                // follow the split.
                                body += "<ul><li>" + ConsultarVenta() + "</li></ul>";
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }


                    }

                    // Obtener la fecha y hora actuales
                    String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                    // Agregar un footer al final del body del correo electrónico
                    body += "<div style='text-align: center;'><p>Saludos Cordiales,<br><strong>NORVEL</strong></p><p style='color: #888888; font-size: 12px;'>" +
                            "Este es un correo automático. Por favor no responda a este mensaje.</p><p style='color: #888888; font-size: 12px;'>ID: " + timestamp + "</p></div>";


                    // Builds the DEFINIDOS part of the batch from GuardarDef, in list order.
                    sqlDefinido = "";
                    if (defsave != null) {
                        int cont = 0;
                        try {
                            for (int i = 0; i < GuardarDef.size(); i++) {

                                String fila2 = GuardarDef.get(cont);
                                for (int x = 0; x < fila2.length(); x++) {
                                    if (fila2.charAt(x) == '|') {
                                        CODFORCOBRO = fila2.substring(0, x - 1);
                                        break;
                                    }
                                }
                                for (int x = fila2.length() - 1; x > 0; x--) {
                                    if (fila2.charAt(x) == '|') {
                                        IMPORTEDEF = fila2.substring(x + 2, fila2.length());
                                        pos = x - 1;
                                        break;
                                    }
                                }
                                for (int x = pos; x > 0; x--) {
                                    if (fila2.charAt(x) == '|') {
                                        // The same backward scan as the local loop; substring(x +
                                        // 2, pos) keeps the whole description.
                                        DESDEFINIDO = fila2.substring(x + 2, pos);
                                        break;
                                    }
                                }

                                cont++;

                                // Same pattern with @CODIGODi for DEFINIDOS. The description is
                                // quoted through textoSql, so O'Neil becomes O''Neil.
                                sqlDefinido += "\n DECLARE @CODIGOD" + String.valueOf(i) + " AS NUMERIC(18) \n" +
                                        "BEGIN \n" +
                                        "       SET @CODIGOD" + String.valueOf(i) + " = (SELECT ISNULL(MAX(CODDEFINIDO), 0) + 1 FROM DEFINIDOS) \n" +
                                        "END \n" +
                                        "INSERT INTO DEFINIDOS (CODDEFINIDO,CODCOBRANZA,CODMONEDA,CODFORCOBRO,DESDEFINIDO, IMPORTE) " +
                                        "VALUES(@CODIGOD" + String.valueOf(i) + ",@CODIGO," + numeroSql(CODMONEDA) + "," + numeroSql(CODFORCOBRO) + ",'" + textoSql(DESDEFINIDO) + "'," + numeroSql(IMPORTEDEF) + ") \n";

                                // Appends the description of the CODFORCOBRO just parsed.
                                body += ConsultarFormaCobro();

                            }

                        } catch (Exception e) {

                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The e-mail is sent here, before the cheque, card and credit-note SQL is
                    // built and before the service starts, so it goes out whatever later happens
                    // to the batch.
                    envio_correo(body);

                    // Builds one CHEQUERECIBIDO insert per cheque, parsed as in the local step.
                    sqlCheque = "";
                    if (chequesave.size() > 0) {


                        String chequenro = null;
                        String bancocheque = null;
                        String chequevenc = null;
                        String chequelibrador = null;
                        String codcobro = null;
                        String chequeimporte = null;
                        int n = 0;
                        int pos_che = 0;

                        try {
                            for (int i = 0; i < chequesave.size(); i++) {

                                String fila = chequesave.get(i);
                                for (n = fila.length() - 1; n > 0; n--) {

                                    if (fila.charAt(n) == '|') {
                                        chequeimporte = fila.substring(n + 2, fila.length());

                                        break;
                                    }
                                }
                                for (n = 0; n < fila.length(); n++) {
                                    if (fila.charAt(n) == '|') {
                                        codcobro = fila.substring(0, n - 1);
                                        pos_che = n + 1;
                                        break;
                                    }
                                }

                                for (int x1 = pos_che; x1 < fila.length(); x1++) {
                                    if (fila.charAt(x1) == '|') {
                                        pos_che = x1 + 1;
                                        break;
                                    }
                                }
                                for (n = pos_che; n < fila.length(); n++) {

                                    if (fila.charAt(n) == '|') {
                                        chequelibrador = fila.substring(pos_che + 1, n - 1);

                                        pos_che = n + 1;
                                        break;
                                    }
                                }

                                for (n = pos_che; n < fila.length(); n++) {

                                    if (fila.charAt(n) == '|') {
                                        bancocheque = fila.substring(pos_che + 1, n - 1);

                                        pos_che = n + 1;
                                        break;
                                    }
                                }


                                for (n = pos_che; n < fila.length(); n++) {
                                    if (fila.charAt(n) == '|') {
                                        chequenro = fila.substring(pos_che + 1, n - 1);
                                        pos_che = n + 1;
                                        break;
                                    }
                                }


                                for (n = pos_che; n < fila.length(); n++) {

                                    if (fila.charAt(n) == '|') {

                                        chequevenc = fila.substring(pos_che + 1, n - 1);
                                        break;
                                    }

                                }


                                // Cheques use the shared @CODIGO and state 1. Number, due date,
                                // timestamp and drawer are quoted text.
                                sqlCheque += "INSERT INTO CHEQUERECIBIDO (NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO,CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO,CODESTADO,CODUSUARIO,CODEMPRESA, FECHAVCTO,IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR, CODCREDITO) " +
                                        "VALUES('" + textoSql(chequenro) + "'," + numeroSql(CODMONEDA) + "," + numeroSql(CODSUCURSAL) + "," + numeroSql(bancocheque) + ",@CODIGO," + numeroSql(CODMONEDA) + "," + numeroSql(codcobro) + ",1," + numeroSql(CODUSUARIO) + "," + numeroSql(CODEMPRESA) + ",'" + textoSql(chequevenc) + "'," + numeroSql(chequeimporte) + "," + numeroSql(COTIZACION1) + "," + numeroSql(COTIZACION2) + ",'" + textoSql(FECGRA) + "','" + textoSql(chequelibrador) + "',NULL) \n";
                            }

                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }


                    sqlTarjeta = "";
                    if (tarsave != null) {

                        // The card row uses @CODIGO with state 0; the card number is quoted text.
                        sqlTarjeta += "INSERT INTO TARJETA (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODTARJETA,NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2) " +
                                "VALUES(@CODIGO," + numeroSql(CODMONEDA) + "," + numeroSql(tarsave[0]) + "," + numeroSql(tarsave[2]) + ",'" + textoSql(tarsave[3]) + "'," + numeroSql(tarsave[5]) + ",0," + numeroSql(CODMONEDA) + "," + numeroSql(COTIZACION1) + "," + numeroSql(COTIZACION2) + ") \n";

                    }


                    sqlNC = "";
                    if (ncsave != null) {
                        try {
                            // The credit note uses comprobante code 9, state 0 and a NULL
                            // CODDEVOLUCION.
                            sqlNC += "INSERT INTO NOTACREDITO (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE,NUMNOTACREDITO,IMPORTE,ESTADO,CODMONEDANC,COTIZACION1, COTIZACION2, CODDEVOLUCION) " +
                                    "VALUES(@CODIGO," + numeroSql(CODMONEDA) + "," + numeroSql(ncsave[0]) + ",9," + numeroSql(ncsave[3]) + "," + numeroSql(ncsave[5]) + ",0," + numeroSql(CODMONEDA) + "," + numeroSql(COTIZACION1) + "," + numeroSql(COTIZACION2) + ",NULL) \n";
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Closes the transaction. On success it commits. On any error inside the TRY
                    // it rolls back, writes the error number, severity, state, procedure, line and
                    // message to LOG_ERRORES with the current time, and returns 0 as a result.
                    sqlCommit = "\nCOMMIT TRAN CobranzaMovil \n" +
                            "END TRY \n" +
                            "BEGIN CATCH \n" +
                            "ROLLBACK TRANSACTION CobranzaMovil \n" +
                            "INSERT INTO LOG_ERRORES \n" +
                            "SELECT 'Cobranza_Movil', CONVERT(VARCHAR(10),ERROR_NUMBER()), CONVERT(VARCHAR(10),ERROR_SEVERITY()), CONVERT(VARCHAR(10),ERROR_STATE()),CONVERT(VARCHAR(10),ERROR_PROCEDURE()), CONVERT(VARCHAR(10),ERROR_LINE()), CONVERT(VARCHAR(150),ERROR_MESSAGE()), GETDATE() \n" +
                            "SELECT 0 \n" +
                            "END CATCH";


                    AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                    SQLiteDatabase bd = admin.getWritableDatabase();
                    try {
                        // Order matters: the header block declares @CODIGO and opens the
                        // transaction, the other pieces use it, and the commit and CATCH come
                        // last.
                        String sqlEnviar = sqlCobranza + sqlCheque + sqlDefinido + sqlTarjeta + sqlNC + sqlAfectada + sqlCommit;

                        // The whole batch and the local receipt code go to EnviarCobranzaService.
                        // startService returns at once, so this method never sees the outcome.
                        Intent intent = new Intent(this, EnviarCobranzaService.class);
                        intent.putExtra("sqlCobranza", sqlEnviar);
                        intent.putExtra("codCobranza", CODCOBRANZA);
                        startService(intent);

                        bd.close();
                        admin.close();
                    } catch (Exception e) {
                        Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                    }


                    // The visible list is cleared; the buffers keep their contents.
                    carrito.setAdapter(null);
                    AlertDialog.Builder dialogo1 = new AlertDialog.Builder(CobranzaDetalle.this);
                    dialogo1.setTitle("Importante");
                    dialogo1.setMessage("¿ Desea imprimir comprobante?");
                    dialogo1.setCancelable(false);
                    dialogo1.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                            imprimir(CODCOBRANZA);
                        }
                    });
                    dialogo1.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                            cancelar();
                        }
                    });

                    dialogo1.show();

                }

            }
        } catch (Exception e) {
            // Any runtime error in the save, including number parsing, ends up here as a toast,
            // and guardar stays disabled.
            Toast.makeText(this, "Error:\n" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Loads the sale line behind the row at codelim into the product fields, then removes the row
     * through Borrar.
     */
    public void Modificar() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        String fila = ListaDetalleMostrar.get(codelim);
        for (int n = 0; n < fila.length(); n++) {
            if (fila.charAt(n) == '|') {
                // The text before the first '|' is the line number; as a side effect pos is set
                // just past that '|'.
                LINEANUMERO = fila.substring(0, (pos = n + 1) - 2);
                break;
            }
        }
        // Reads that line of sale codventa with product description, quantity, prices, tax and
        // cost. codventa and LINEANUMERO are written into the SQL text.
        Cursor DETALLE = bd.rawQuery("SELECT VD.CODPRODUCTO, LINEANUMERO, RTRIM(P.DESPRODUCTO)AS DESPRODUCTO, VD.CANTIDADVENTA, \n" +
                "VD.PRECIOVENTABRUTO, VD.PRECIOVENTANETO, VD.PRECIOVENTALISTA,VD.IVA, VD.COSTOULTIMO, IVA.COHEFICIENTE, P.CODIGOBARRA \n" +
                "FROM VENTASDETALLE VD \n" +
                "INNER JOIN PRODUCTOS P ON VD.CODPRODUCTO = P.CODPRODUCTO\n" +
                "INNER JOIN IVA IVA ON P.CODIVA = IVA.CODIVA WHERE CODVENTA =  " + codventa + " AND LINEANUMERO = " + LINEANUMERO, null);
        // Only the first matching line is read. Without a match the fields keep their earlier
        // values.
        if (DETALLE.moveToNext()) {
            CODPRODUCTO = DETALLE.getString(0);
            LINEANUMERO = DETALLE.getString(1);
            DESPRODUCTO = DETALLE.getString(2);
            CANTIDADVENTA = DETALLE.getString(3);
            PREBRUTO = Double.toString(DETALLE.getDouble(4));
            PRENETO = DETALLE.getString(5);
            PRECIOVENTALISTA = DETALLE.getString(6);
            NUMIVA = DETALLE.getString(7);
            COSTOULTIMO = DETALLE.getString(8);
            COHEFICIENTE = DETALLE.getString(9);

        }
        nomprod.setText(DESPRODUCTO);
        canprod.setText(CANTIDADVENTA);
        precprod.setText(PREBRUTO);
        codprod.setText(DETALLE.getString(10));
        codprod.setEnabled(false);
        // mod = 1 marks that the fields hold a line being edited.
        mod = 1;
        // Quita la línea para volver a cargarla con los valores modificados
        Borrar();

    }

    /**
     * Print button handler: it asks for confirmation and then prints codventa.
     */
    public void Mandar_impresion(View v) {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(CobranzaDetalle.this);
        dialogo1.setTitle("Importante");
        dialogo1.setMessage("¿ Desea imprimir comprobante?");
        dialogo1.setCancelable(false);
        dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                imprimir(codventa);
            }
        });
        dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                dialogo1.cancel();
            }
        });

        dialogo1.show();
    }

    /**
     * Opens the print screen for the given receipt code, passing the mode and user, and finishes
     * this screen.
     */
    public void imprimir(String codcobranza) {
        Intent i = new Intent(this, Impresion.class);
        i.putExtra("codcobranza", codcobranza);
        i.putExtra("modificar", modificar);
        i.putExtra("coduser", coduser);
        startActivity(i);
        finish();
    }

    /**
     * Both branches finish the screen.
     */
    public void cancelar() {
        if (Integer.parseInt(modificar) == 1) {
            finish();
        } else {
            finish();
        }
    }

    /**
     * Starts location updates that fill GPS_LATITUD and GPS_LONGITUD. It reuses one listener and
     * opens the system location settings when GPS is off, without waiting for the user. When
     * fine-location permission is missing it requests it with code 1000 and returns;
     * onRequestPermissionsResult calls this method again once permission is granted.
     */
    public void locationStart() {
        LocationManager mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Creating the listener only once keeps one registration per screen and lets onDestroy
        // remove it.
        if (Local == null) Local = new Localizacion();
        Local.setMainActivity(this);
        final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            // Nothing is registered until permission is granted.
            return;
        }
        // Both providers report with no minimum time or distance, so every fix from either one
        // overwrites the coordinates.
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Local);
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Local);
    }

    /**
     * Stops the updates registered in locationStart so the listener does not outlive the screen.
     */
    @Override
    protected void onDestroy() {
        if (Local != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(Local);
        }
        super.onDestroy();
    }

    /**
     * Only a grant for request code 1000 restarts locationStart; a denial leaves the coordinates
     * as they were.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationStart();
                return;
            }
        }
    }

    /**
     * Reverse-geocodes a fix to its first address. A latitude or longitude of exactly 0.0 skips
     * the lookup, and an IOException is only printed.
     */
    public void setLocation(Location loc) {
        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (!list.isEmpty()) {
                    Address DirCalle = list.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * As an inner class, it writes the enclosing activity's coordinate fields directly from
     * onLocationChanged.
     */
    public class Localizacion implements LocationListener {
        CobranzaDetalle mainActivity;

        /**
         * Coordinates are stored as decimal text; 12.5 becomes "12.5".
         */
        @Override
        public void onLocationChanged(Location loc) {
            GPS_LATITUD = "" + loc.getLatitude();
            GPS_LONGITUD = "" + loc.getLongitude();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        /**
         * Only logs the provider state at debug level.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Log.d("debug", "LocationProvider.AVAILABLE");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                    break;
            }
        }

        public CobranzaDetalle getMainActivity() {
            return mainActivity;
        }

        public void setMainActivity(CobranzaDetalle mainActivity) {
            this.mainActivity = mainActivity;
        }
    }

    /**
     * onBackPressed runs first, so atrasPulsado is set after the dialog is shown or the screen is
     * finishing.
     */
    public void atras(View view) {
        onBackPressed();
        atrasPulsado = 1;
    }


    /**
     * In view mode, back returns to HistorialVentas_Detalle with the user code. In entry mode it
     * asks for confirmation before leaving.
     */
    public void onBackPressed() {
        if (Integer.parseInt(modificar) == 1) {

            Intent i = new Intent(this, HistorialVentas_Detalle.class);
            i.putExtra("codUser", coduser);
            startActivity(i);
            finish();


        } else {
            AlertDialog.Builder dialogo1 = new AlertDialog.Builder(CobranzaDetalle.this);

            dialogo1.setTitle("Importante");
            dialogo1.setMessage("¿ Desea salir de la Cobranza?");
            dialogo1.setCancelable(false);
            dialogo1.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    // The qualified super call reaches the default back handling, which closes the
                    // screen; calling onBackPressed here would only show this dialog again.
                    CobranzaDetalle.super.onBackPressed();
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

    // Devuelve el resultado a la pantalla anterior
    public void pasarDatos(View v) {
        // The result carries no extras, so the caller only sees RESULT_OK.
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }


    /**
     * Formats with grouping and up to two decimals, then turns every comma into a dot; 1234567
     * gives "1.234.567". Callers recover the number by deleting every dot, which restores whole
     * amounts.
     */
    public String ponerPuntos(double cifra) {
        DecimalFormat formatea = new DecimalFormat("###,###.##");
        return formatea.format(cifra).replace(",", ".");
    }

    // Duplica las comillas simples para usar el valor dentro de un literal de texto SQL
    private String textoSql(String valor) {
        // String.valueOf turns null into the text "null". O'Neil becomes O''Neil.
        return String.valueOf(valor).replace("'", "''");
    }

    // Normaliza un valor numérico para usarlo dentro de una sentencia SQL
    private String numeroSql(String valor) {
        // null becomes the unquoted SQL keyword NULL.
        if (valor == null) {
            return "NULL";
        }
        // BigDecimal normalises the text: " 1E3 " becomes "1000", and "150000.0" stays "150000.0".
        // Anything non-numeric throws NumberFormatException, which the callers' catch blocks show
        // as a toast before returning.
        return new BigDecimal(valor.trim()).toPlainString();
    }
}
