/*
 * Lists collection receipts (COBRANZAS rows) for a typed date and lets the user open one of them
 * for editing. The date field's watcher masks input into DD-MM-YYYY and resets the filter spinner.
 * Picking a spinner option then runs one of four queries that rebuild ListaSQlite, the list
 * backing the ListView, and refresh the count and total labels. A long press stores the row index
 * in codelim, and through Verificar, Modificar parses the receipt number back out of that row's
 * text. It then loads the receipt with its client and collector and passes everything to
 * CobranzaDetalle.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class HistorialVentas_Detalle extends AppCompatActivity{
    ListView ListViewNoEnviadas;
    ArrayAdapter adapter;
    ArrayList<String> ListaSQlite;
    String Opcion;
    private EditText fecha;
    private Spinner filtro;
    /**
     * pos receives the parsed receipt number's length in Modificar; codelim is the long-pressed
     * row's index, which Modificar uses to pick the row out of ListaSQlite.
     */
    public int pos, codelim;
    /**
     * Running sum of IMPORTERECIBO for the currently loaded list, reset to 0.0 at the start of
     * each filtered load.
     */
    public Double totalcobranza;
    public Double TOTAL;
    public TextView totalcob,cantcob;
    public String codUser;
    /**
     * Filled by Modificar from its two queries and forwarded as extras to CobranzaDetalle.
     */
    String codcobranza,numventa,enviado,FECHACOBRO,CODCOBRADOR,CODCLIENTE,GPS_LATITUD,GPS_LONGITUD,nomcliE,nomcobE,NUMERORECIBO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_ventas_detalle);

        Bundle bundle = this.getIntent().getExtras();
        codUser = bundle.getString("codUser");

        totalcob = (TextView) findViewById(R.id.txttotal2);
        cantcob = (TextView) findViewById(R.id.ttlinf2);

        //Formatea lo escrito como fecha DD-MM-YYYY
        TextWatcher tw = new TextWatcher() {
            // Last masked text this watcher wrote; comparing against it keeps the setText call
            // below from reformatting its own output again.
            private String current = "";
            // Placeholder tail: missing digits are filled from the same position, so three typed
            // digits "120" become "120MYYYY".
            private String ddmmyyyy = "DDMMYYYY";
            private Calendar cal = Calendar.getInstance();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit drops the spinner back to OPCIONES, which runs no query, so the user
                // picks a filter again to load the new date; filtro is only assigned later in
                // onCreate, so no text change may reach here before that.
                filtro.setSelection(0);
                if (!s.toString().equals(current)) {
                    // Removes every non-digit, dots included, so placeholders and dashes vanish
                    // and only typed digits remain.
                    String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = current.replaceAll("[^\\d.]|\\.", "");
                    int cl = clean.length();
                    // Cursor position in the masked text is one per digit plus one per dash
                    // passed: 2 digits give 3 (after "12-"), 4 give 6, 5 give 7.
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Fix para cuando borra un caracter
                    if (clean.equals(cleanC)) sel--;
                    // Below 8 digits the date is partial and padded with placeholders; at 8 digits
                    // it is parsed and clamped to a real date.
                    if (clean.length() < 8) {
                        clean = clean + ddmmyyyy.substring(clean.length());
                    } else {
                        //validacion de fecha
                        int day = Integer.parseInt(clean.substring(0, 2));
                        int mon = Integer.parseInt(clean.substring(2, 4));
                        int year = Integer.parseInt(clean.substring(4, 8));
                        // Month clamps to 1..12, e.g. a typed 15 becomes 12.
                        mon = mon < 1 ? 1 : mon > 12 ? 12 : mon;
                        // Day 1 first, so today's day cannot roll the month over (31 in February).
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.MONTH, mon - 1);
                        // Year clamps to 1900..2100 before the day check, so February's length
                        // comes from the final year.
                        year = (year < 1900) ? 1900 : (year > 2100) ? 2100 : year;
                        cal.set(Calendar.YEAR, year);
                        //dia
                        day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
                        // E.g. "31022023" gives day 31, month 2, year 2023; February 2023 has 28
                        // days, so the result is "28022023".
                        clean = String.format("%02d%02d%02d", day, mon, year);
                    }
                    // Inserts the dashes: "28022023" becomes "28-02-2023", and "12MMYYYY" becomes
                    // "12-MM-YYYY".
                    clean = String.format("%s-%s-%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));
                    // The deletion step above can leave sel at -1 when no digits remain, so it is
                    // raised to 0 here and capped at the text length below.
                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    // setText re-enters this watcher; the equality check with current makes that
                    // nested call do nothing.
                    fecha.setText(current);
                    fecha.setSelection(sel < current.length() ? sel : current.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        fecha = (EditText) findViewById(R.id.fecha);
        fecha.addTextChangedListener(tw);

        ListViewNoEnviadas = (ListView) findViewById(R.id.lista);
        ListaSQlite = new ArrayList<String>();
        filtro = (Spinner) findViewById(R.id.filtro);


        //spinner
        String[] opciones = {"OPCIONES", "TODAS", "ENVIADAS", "NO ENVIADAS", "INICIO - FIN"};
        // Index 0 is a prompt with no case in the switch below, so selecting it loads nothing.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, opciones);
        filtro.setAdapter(adapter);
        filtro.setSelection(0);

        ListViewNoEnviadas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position, long arg) {
                AlertDialog.Builder b = new AlertDialog.Builder(HistorialVentas_Detalle.this);
                b.setIcon(android.R.drawable.ic_dialog_alert);
                b.setMessage("Seleccione: ");
                // The blank-labelled button only stores the index; only Verificar goes on to
                // Modificar.
                b.setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                            codelim = position;
                    }
                });

                b.setNegativeButton("Verificar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        // Must be set before Modificar runs, since it reads the row at this index.
                        codelim = position;
                        Modificar();
                    }
                });
                b.show();
                // Returning true marks the long press as consumed.
                return true;
            }
        });

        filtro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Dispatches on the item text, so these case labels must match the opciones array
                // exactly.
                Opcion = filtro.getSelectedItem().toString();
                switch (Opcion) {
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
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Loads every receipt whose FECHACOBRO equals the date field's text exactly, e.g.
     * "28-02-2023", whatever its ENVIADO value. Each row reads receipt number, ENVIADO, formatted
     * amount and date joined by "  |  ", and Modificar depends on the number coming first. A fresh
     * list and adapter replace the old ones.
     */
    private void Todas() {
        ListaSQlite = new ArrayList<String>();
        totalcobranza = 0.0;
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        int cant = 0;
        String codigo = fecha.getText().toString();

        Cursor cobro = bd.rawQuery(
                "SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE), ENVIADO, IMPORTERECIBO,\n" +
                        "FECHACOBRO FROM COBRANZAS \n" +
                        "WHERE FECHACOBRO = ?", new String[]{codigo});

        if (cobro.moveToFirst()) {
            do {
                ListaSQlite.add(cobro.getString(1) + "  |  " + cobro.getString(2) + "  |  " + ponerPuntos(cobro.getDouble(3)) + "  |  " + cobro.getString(4));
                // Sums the raw double; only the label gets the dotted format.
                totalcobranza += cobro.getDouble(3);
                cant++;
            }while(cobro.moveToNext());
        }
        cobro.close();
        bd.close();
        cantcob.setVisibility(View.VISIBLE);
        totalcob.setText(ponerPuntos(totalcobranza));
        cantcob.setText("Cant.: " + cant);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Same as Todas, restricted to rows with ENVIADO = 1.
     */
    private void Enviadas() {
        ListaSQlite = new ArrayList<String>();
        int cant = 0;
        totalcobranza = 0.0;
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        String codigo = fecha.getText().toString();
        Cursor cobro = bd.rawQuery(
                "SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE), ENVIADO,IMPORTERECIBO,\n" +
                        "FECHACOBRO FROM COBRANZAS \n" +
                        "WHERE ENVIADO = 1 AND FECHACOBRO = ?", new String[]{codigo});
        if (cobro.moveToFirst()) {
            do {
                ListaSQlite.add(cobro.getString(1) + "  |  " + cobro.getString(2) + "  |  " + ponerPuntos(cobro.getDouble(3)) + "  |  " + cobro.getString(4));
                totalcobranza += cobro.getDouble(3);
                cant++;
            } while(cobro.moveToNext());
        }
        cobro.close();
        bd.close();
        cantcob.setVisibility(View.VISIBLE);
        totalcob.setText(ponerPuntos(totalcobranza));
        cantcob.setText("Cant.: " + cant);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Same as Todas, restricted to rows with ENVIADO = 0.
     */
    private void NoEnviadas() {
        ListaSQlite = new ArrayList<String>();
        int cant = 0;
        totalcobranza = 0.0;
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        String codigo = fecha.getText().toString();
        Cursor cobro = bd.rawQuery(
                "SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE),ENVIADO,IMPORTERECIBO, FECHACOBRO FROM COBRANZAS \n" +
                        "WHERE ENVIADO = 0 AND FECHACOBRO = ?", new String[]{codigo});
        if (cobro.moveToFirst()) {
            do {
                ListaSQlite.add(cobro.getString(1) + "  |  " + cobro.getString(2) + "  |  " + ponerPuntos(cobro.getDouble(3)) + "  |  " + cobro.getString(4));
                totalcobranza += cobro.getDouble(3);
                cant++;
            }while(cobro.moveToNext());
        }
        cobro.close();
        bd.close();

        cantcob.setVisibility(View.VISIBLE);
        totalcob.setText(ponerPuntos(totalcobranza));
        cantcob.setText("Cant.: " + cant);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Lists receipts of every date with no filter; the count label is hidden and the total is set
     * to "0" instead of summed.
     */
    private void InicioFin() {
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor cobro = bd.rawQuery("SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE),ENVIADO,IMPORTERECIBO,\n" +
               "FECHACOBRO FROM COBRANZAS  ", null);
        if (cobro.moveToFirst()) {
            do {
                ListaSQlite.add(cobro.getString(1) + "  |  " + cobro.getString(2) + "  |  " + ponerPuntos(cobro.getDouble(3)) + "  |  " + cobro.getString(4));
            }while(cobro.moveToNext());
        }
        cobro.close();
        bd.close();
        cantcob.setVisibility(View.INVISIBLE);
        totalcob.setText("0");
        adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1,ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Recovers the receipt number from the long-pressed row, finds its CODCOBRANZA, reads the full
     * receipt with client and collector names, and opens CobranzaDetalle with those values.
     */
    public void Modificar() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        //El numero de comprobante es el texto antes del primer separador
        String fila = ListaSQlite.get(codelim);
        // Rows start with the receipt number followed by "  |  ", so the first '|' sits two
        // characters past its end: "00123  |  1  |  ..." has '|' at 7, and substring(0, 5) gives
        // "00123".
        for (int n = 0; n < fila.length(); n++) {
            if (fila.charAt(n) == '|') {
                numventa = fila.substring(0, pos = n - 2);
                break;
            }
        }

        // The receipt is found whether or not it is linked to a sale; only the first row is used.
        Cursor ventas = bd.rawQuery("SELECT C.CODCOBRANZA, C.ENVIADO FROM COBRANZAS C WHERE C.NUMCOMPROBANTE = ?", new String[]{numventa});

        // If several receipts share the number, only the first row's code is kept; with none,
        // codcobranza keeps its earlier value.
        if (ventas.moveToFirst()) {
            codcobranza = ventas.getString(0);
            enviado = ventas.getString(1);
        }

        // Both inner joins need a matching client and collector; with no result nothing is read
        // and the fields keep their earlier values.
        Cursor cobranza = bd.rawQuery("\n" +
                "SELECT C.FECHACOBRO, C.CODCOBRADOR, CL.CODCLIENTE,C.GPS_LATITUD, C.GPS_LONGITUD, RTRIM(CL.NOMBRE) AS NOMBRE, RTRIM(CL.APELLIDO)AS APELLIDO,RTRIM(CO.DESCOBRADOR) AS COBRADOR ,C.NUMCOMPROBANTE, C.ENVIADO, C.IMPORTERECIBO FROM COBRANZAS AS C " +
                "INNER JOIN CLIENTES AS CL ON C.CODCLIENTE = CL.CODCLIENTE  " +
                "INNER JOIN COBRADOR  AS CO ON C.CODCOBRADOR = CO.CODCOBRADOR " +
                "WHERE C.CODCOBRANZA = " +codcobranza, null);

        if (cobranza.moveToFirst()) {
            FECHACOBRO= cobranza.getString(0);
            CODCOBRADOR = cobranza.getString(1);
            CODCLIENTE = cobranza.getString(2);
            GPS_LATITUD = cobranza.getString(3);
            GPS_LONGITUD = cobranza.getString(4);
            // The client name is built surname first: APELLIDO, then NOMBRE.
            nomcliE = cobranza.getString(6) + " " + cobranza.getString(5);
            nomcobE = cobranza.getString(7);
            NUMERORECIBO = cobranza.getString(8);
            enviado = cobranza.getString(9);
            TOTAL = cobranza.getDouble(10);
        }
        // Cursors and database are closed before switching screens.
        ventas.close();
        cobranza.close();
        bd.close();

        Intent i = new Intent(HistorialVentas_Detalle.this, CobranzaDetalle.class);
        i.putExtra("feccob", FECHACOBRO);
        i.putExtra("codcliE", CODCLIENTE);
        i.putExtra("codcobE", CODCOBRADOR);
        i.putExtra("nomcob", nomcobE);
        i.putExtra("nomcli", nomcliE);
        i.putExtra("TOTAL", TOTAL);
        i.putExtra("LAT", GPS_LATITUD);
        i.putExtra("LON", GPS_LONGITUD);
        i.putExtra("enviado", enviado);
        i.putExtra("NRORECIBO", NUMERORECIBO);
        i.putExtra("nroventa", numventa);
        i.putExtra("modificar", "1");
        i.putExtra("codcobranza",codcobranza);
        i.putExtra("coduser",codUser);
        startActivityForResult(i, 1);
        // finish() removes this list, so leaving CobranzaDetalle does not return to it.
        finish();
    }

    /**
     * Formats an amount with at most two decimals and no trailing zeros: 1234567.891 gives
     * "1.234.567,89", 1500.5 gives "1.500,5", and 0 gives "0".
     */
    public String ponerPuntos(double cifra){
        // Dots group thousands and a comma marks the cents, whatever the device's language.
        DecimalFormat formatea = new DecimalFormat("###,###.##", DecimalFormatSymbols.getInstance(new Locale("es", "PY")));
        return formatea.format(cifra);
    }
}
