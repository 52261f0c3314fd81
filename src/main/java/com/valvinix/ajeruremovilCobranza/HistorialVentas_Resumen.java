/*
 * Android screen that summarises one day's collection receipts from the local SQLite database and
 * can print that summary on a paired Bluetooth printer. onCreate sets up a masked dd-MM-yyyy date
 * field and a filter spinner, then loads today's date. Todas, run from the spinner or the query
 * button, runs three queries for that date and fills the list and labels: the day's receipts,
 * unsent receipts of any date, and sums per payment form. imprimirResumen first finds and connects
 * the printer. It then has construirImpresionResumen build a 24-column ticket in stringimpr, which
 * sendData writes before closeBT closes the link. Both builders reset and reuse the same counter
 * and text fields.
 */
package com.valvinix.ajeruremovilCobranza;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class HistorialVentas_Resumen extends AppCompatActivity {

    /**
     * Opcion holds the spinner's text, and pendientesEnviar and noEnviados collect the
     * pending-receipt text shown or printed. fechacobro keeps the quoted date of the last query,
     * and cobrador keeps the cashier number from the last per-form row.
     */
    String user, noEnviados, Opcion, pendientesEnviar, cobrador, fechacobro;
    /**
     * Counts of sent and unsent receipts for the chosen date, zeroed at the start of each query.
     */
    int sumaEnv = 0, sumanoEnv = 0;
    private TextView totalresumen, fcdes, fcmonto, envdesc;
    /**
     * Running total of IMPORTERECIBO over the day's receipts.
     */
    Double sumaResumen;
    ListView ListViewNoEnviadas;
    ArrayAdapter adapter;
    ArrayList<String> ListaSQlite;
    private Spinner filtro;
    private EditText fecha;
    private Button botonImprimir;

    //*******CONFIGURACION BLUETOOTH*****
    BluetoothAdapter mBluetoothAdapter;
    /**
     * The socket and streams are set by openBT, and mmDevice is set by findBT, which must run
     * first.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * Bytes from the printer collect here until a newline, and readBufferPosition is the next free
     * slot.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile because closeBT sets it on the UI thread while the reader thread polls it.
     */
    volatile boolean stopWorker;
    //****STRING PARA IMPRIMIR RESUMEN********
    String stringimpr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_ventas_resumen);

        //****CONFIGURACION DE EDITTEXT 'FECHA'
        fcdes = (TextView) findViewById(R.id.fcdescrip);
        fcmonto = (TextView) findViewById(R.id.fcmonto);
        botonImprimir = (Button) findViewById(R.id.btnImprimir);
        totalresumen = (TextView) findViewById(R.id.totalresumen);
        envdesc = (TextView) findViewById(R.id.envdesc);
        Bundle bundle = getIntent().getExtras();
        // The user name, printed centred at the foot of the ticket.
        user = bundle.getString("user");
        TextWatcher tw = new TextWatcher() {
            // Last text this watcher wrote. Its own setText call fires onTextChanged again, and
            // matching this value stops that from looping.
            private String current = "";
            private String ddmmyyyy = "DDMMYYYY";
            private Calendar cal = Calendar.getInstance();

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //Aca el cambio en el text tiene q volvar el filtro a NINGUN MOSTRAR
                filtro.setSelection(0);
                if (!s.toString().equals(current)) {
                    // Keeps only the digits, e.g. "12-03-2024" becomes "12032024".
                    String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = current.replaceAll("[^\\d.]|\\.", "");

                    // The cursor goes after the last digit, plus one for each dash passed. For 5
                    // digits the loop runs at i=2 and i=4, giving 7, just after "12-03-2".
                    int cl = clean.length();
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Fix for pressing delete next to a separator
                    if (clean.equals(cleanC)) sel--;

                    // Unfilled places keep their placeholder letters, e.g. "120" becomes
                    // "120MYYYY" and shows as "12-0M-YYYY".
                    if (clean.length() < 8) {
                        clean = clean + ddmmyyyy.substring(clean.length());
                    } else {
                        //This part makes sure that when we finish entering numbers
                        //the date is correct, fixing it otherwise
                        int day = Integer.parseInt(clean.substring(0, 2));
                        int mon = Integer.parseInt(clean.substring(2, 4));
                        int year = Integer.parseInt(clean.substring(4, 8));

                        mon = mon < 1 ? 1 : mon > 12 ? 12 : mon;
                        // Day 1 first, so today's day cannot roll the month over (31 in February).
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.MONTH, mon - 1);
                        year = (year < 1900) ? 1900 : (year > 2100) ? 2100 : year;
                        cal.set(Calendar.YEAR, year);
                        // ^ first set year for the line below to work correctly
                        //with leap years - otherwise, date e.g. 29/02/2012
                        //would be automatically corrected to 28/02/2012

                        day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
                        // The year is already clamped to four digits, so this always gives 8
                        // characters for the substrings below.
                        clean = String.format("%02d%02d%02d", day, mon, year);
                    }

                    clean = String.format("%s-%s-%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));

                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    // This re-enters onTextChanged, but the text now equals current, so nothing
                    // more happens.
                    fecha.setText(current);
                    // The cursor is capped at the text length, since sel can pass it.
                    fecha.setSelection(sel < current.length() ? sel : current.length());
                }
            }

            public void afterTextChanged(Editable s) {
            }
        };
        fecha = (EditText) findViewById(R.id.fecha);
        fecha.addTextChangedListener(tw);

        ListViewNoEnviadas = (ListView) findViewById(R.id.lista);
        //****FILTRO DE RECIBOS
        filtro = (Spinner) findViewById(R.id.filtro);
        // Of these, the listener's switch reacts only to "TODAS".
        String[] opciones = {"   OPCIONES", "TODAS", "ENVIADAS", "NO ENVIADAS", "INICIO - FIN"};
        ArrayAdapter adp1 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, opciones);
        filtro.setAdapter(adp1);

        //INSTANCIAMOS EL METODO SETONITEMSELECTLISTENER
        filtro.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long
                            id) {
                        //OBTENEMOS EL VALOR SELECCIONADO
                        Opcion = filtro.getSelectedItem().toString();
                        switch (Opcion) {
                            case "TODAS":
                                Todas();
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        //Configuramos la fecha actual en la pestaña historial de ventas
        String formato = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(formato);
        Date fecha1 = new Date();
        fecha.setText(sdf.format(fecha1));//CARGE LA FECHA ACTUAL
    }

    /**
     * Button handler that runs the same query as the "TODAS" option.
     */
    public void btnConsultarResumen(View view) {
        Todas();
    }

    /**
     * Rebuilds the list and labels for the date in the field. The print button depends on this
     * having found receipts.
     */
    private void Todas() {
        ListaSQlite = new ArrayList<>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        String fcd = "", fcm = "";
        sumaResumen = 0.0;
        sumaEnv = 0;
        sumanoEnv = 0;
        pendientesEnviar = "";
        noEnviados = "";
        //****CALCULAR TOTAL***
        String fe = "'" + fecha.getText().toString() + "'";
        fechacobro = fe;
        // Because of DISTINCT, rows repeating all four values count once, both in the list and in
        // the total.
        Cursor notif = bd.rawQuery("SELECT DISTINCT CODCOBRANZA, NUMCOMPROBANTE, IMPORTERECIBO, ENVIADO FROM COBRANZAS WHERE FECHACOBRO = " + fe, null);
        if (notif.moveToFirst()) {
            do {
                ListaSQlite.add("\t\t\t" + notif.getString(1) + "\t\t\t\t\t\t\t\t\t" + ponerPuntos(notif.getDouble(2)));
                sumaResumen = sumaResumen + notif.getDouble(2);
                // ENVIADO 1 counts as sent. Any other value counts as pending, and the receipt
                // number and amount are added to the pending text.
                if (notif.getInt(3) == 1) {
                    sumaEnv++;
                } else {
                    sumanoEnv++;
                    pendientesEnviar = pendientesEnviar + notif.getString(1) + "\t\t\t\t\t\t\t\t\t" + ponerPuntos(notif.getDouble(2)) + "\n";
                }
            } while (notif.moveToNext());
            // E.g. 3 sent and 1 pending gives " Recibos enviados: 3 de 4".
            noEnviados = " Recibos enviados: " + String.valueOf(sumaEnv) + " de " + String.valueOf(sumaEnv + sumanoEnv) + "\n Recibo(s) Pendiente(s) ";
        }
        notif.close();


        // Loads unsent receipts of every date. Those of the chosen date are skipped because the
        // loop above already listed them, and the rest are added with their date in place of an
        // amount.
        Cursor enviados = bd.rawQuery("SELECT DISTINCT CODCOBRANZA, NUMCOMPROBANTE, IMPORTERECIBO, ENVIADO, RTRIM(FECHACOBRO) FROM COBRANZAS WHERE ENVIADO = 0", null);
        if (enviados.moveToFirst()) {
            do {
                // Recibos no enviados de otras fechas
                if (enviados.getInt(3) == 0) {
                    if (enviados.getString(4).equals(fecha.getText().toString().trim())) {

                    } else {
                        pendientesEnviar = pendientesEnviar + enviados.getString(1) + "\t\t\t\t\t\t\t\t\t" + enviados.getString(4) + "\n";
                    }
                }
            } while (enviados.moveToNext());
            // Runs only if some unsent row exists. Otherwise noEnviados keeps just the count line,
            // or stays empty when the date had no receipts.
            noEnviados = noEnviados + "\n" + pendientesEnviar;
        }
        enviados.close();
        // Sums IMPORTECOBRO per payment form for the date. The COBRADOR join supplies cobrador,
        // which ends up holding the last group's value.
        Cursor resumuenFc = bd.rawQuery("SELECT C.CODFORCOBRO, TF.DESFORCOBRO, SUM(C.IMPORTECOBRO), RTRIM(CB.NUMCOBRADOR) FROM COBRANZAS C \n" +
                " JOIN TIPOFORMACOBRO TF ON C.CODFORCOBRO = TF.CODFORCOBRO \n" +
                " JOIN COBRADOR CB ON C.CODCOBRADOR = CB.CODCOBRADOR \n" +
                " WHERE C.FECHACOBRO = " + fe + "\n GROUP BY C.CODFORCOBRO, TF.DESFORCOBRO", null);
        if (resumuenFc.moveToFirst()) {
            do {
                fcd = fcd + resumuenFc.getString(1) + "\n";
                fcm = fcm + ponerPuntos(resumuenFc.getDouble(2)) + "\n";
                cobrador = resumuenFc.getString(3);
            } while (resumuenFc.moveToNext());
        }
        resumuenFc.close();
        bd.close();

        //Activa boton imprimir
        if (ListaSQlite.size() > 0) {
            botonImprimir.setEnabled(true);
        }
        fcdes.setText(fcd);
        fcmonto.setText(fcm);
        totalresumen.setText("Total: " + ponerPuntos(sumaResumen));
        envdesc.setText(noEnviados);

        // A fresh adapter each time replaces the previous list contents.
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * findBT and openBT catch their own errors and show them as Toasts, so the ticket is still
     * built and sent after they fail.
     */
    public void imprimirResumen(View view) {

        try {
            findBT();
            openBT();
        } catch (IOException ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        //****ITERAR CANTIDADE DE COPIAS DE RESUMEN DE COBRO****

        for (int j = 0; j < 1; j++) {
            construirImpresionResumen();
            try {
                sendData(stringimpr);
                // Cleared after sending, so each pass starts from a freshly built ticket.
                stringimpr = "";
                closeBT();
            } catch (IOException ex) {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Up to two decimals, with no trailing zeros: 1234567.891 gives "1.234.567,89" and 2500.0
     * gives "2.500".
     */
    public String ponerPuntos(double cifra) {

        // Dots group thousands and a comma marks the cents, whatever the device's language.
        DecimalFormat formatea = new DecimalFormat("###,###.##", DecimalFormatSymbols.getInstance(new Locale("es", "PY")));

        return formatea.format(cifra);
    }

    /**
     * Builds the same figures as Todas, but as text padded to the printer's 24 columns, and stores
     * it in stringimpr.
     */
    public void construirImpresionResumen() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        String fcd = "", cmnc = "", detalleimp = "";
        sumanoEnv = 0;
        sumaEnv = 0;
        sumaResumen = 0.0;
        pendientesEnviar = "";
        noEnviados = "";

        //*OBTENEMOS DATOS DE CONFIGURACION
        Cursor config = bd.rawQuery("SELECT UPPER(RTRIM(DESEMPRESA)), RTRIM(RUCCONTRIBUYENTE), UPPER(RTRIM(DIRECCION))" +
                "FROM CONFIGURACION", null);
        if (config.moveToFirst()) {
            cmnc = config.getString(0);
        }
        config.close();
        //****CALCULAR TOTAL***
        // Uses the date in the field, the same one the ticket's header prints.
        String fe = "'" + fecha.getText().toString() + "'";
        Cursor notif = bd.rawQuery("SELECT DISTINCT CODCOBRANZA, NUMCOMPROBANTE, IMPORTERECIBO, ENVIADO FROM COBRANZAS WHERE FECHACOBRO = " + fe, null);
        if (notif.moveToFirst()) {
            do {
                // Each line is the receipt number, three spaces, then the amount right-aligned.
                // E.g. an 11-character number makes a 14-character prefix, leaving 10 columns, so
                // "150.000" (7 characters) is padded to fill them.
                detalleimp = detalleimp + notif.getString(1) + "   " + RecortaCaracteres(notif.getString(1) + "   ", ponerPuntos(notif.getDouble(2))) + "\n";
                sumaResumen = sumaResumen + notif.getDouble(2);
                if (notif.getInt(3) == 1) {
                    sumaEnv++;
                } else {
                    sumanoEnv++;
                    pendientesEnviar = pendientesEnviar + notif.getString(1) + "   " + RecortaCaracteres(notif.getString(1) + "   ", ponerPuntos(notif.getDouble(2))) + "\n";
                }
            } while (notif.moveToNext());
        }
        notif.close();
        Cursor enviados = bd.rawQuery("SELECT DISTINCT CODCOBRANZA, NUMCOMPROBANTE, IMPORTERECIBO, ENVIADO, RTRIM(FECHACOBRO) FROM COBRANZAS WHERE ENVIADO = 0", null);
        if (enviados.moveToFirst()) {
            do {
                // Recibos no enviados de otras fechas
                if (enviados.getInt(3) == 0) {
                    if (enviados.getString(4).equals(fecha.getText().toString().trim())) {

                    } else {
                        // Unsent receipts of other dates show their date right-aligned where the
                        // amount would be.
                        pendientesEnviar = pendientesEnviar + enviados.getString(1) + "   " + RecortaCaracteres(enviados.getString(1) + "   ", enviados.getString(4)) + "\n";
                    }
                }
            } while (enviados.moveToNext());
            // Set only when some unsent row exists. Otherwise the ticket has no pending section.
            noEnviados = " Recibo(s) Pendiente(s) \n\n" + pendientesEnviar;
        }
        enviados.close();

        //PARA OBTENER FORMA DE COBRO Y MONTO
        Cursor resumuenFc = bd.rawQuery("SELECT C.CODFORCOBRO, RTRIM(TF.DESFORCOBRO), SUM(C.IMPORTECOBRO) FROM COBRANZAS C \n" +
                " JOIN TIPOFORMACOBRO TF ON C.CODFORCOBRO = TF.CODFORCOBRO\n" +
                " WHERE C.FECHACOBRO = " + fe + "\n GROUP BY C.CODFORCOBRO, TF.DESFORCOBRO", null);
        if (resumuenFc.moveToFirst()) {
            do {
                // Each payment form and its sum are centred, and wrap to a second line if longer
                // than 24 characters.
                fcd = fcd + centrarCaracter(resumuenFc.getString(1) + "   " + ponerPuntos(resumuenFc.getDouble(2))) + "\n";
            } while (resumuenFc.moveToNext());
        }
        // The print time, using a 24-hour clock.
        DateFormat dateFormat = new SimpleDateFormat("HH:mm");//HH para hora 24 horas, hh para 12
        Date date = new Date();
        String hora = dateFormat.format(date);
        resumuenFc.close();
        bd.close();
        stringimpr = "";
        // Ticket layout: header, receipt lines, total, per-form sums, sent count, pending list and
        // a signature line. alinearIzq pads the total so it ends at column 24.
        stringimpr =
                //---------Encabezado--------------------
                "        ******\n" +
                        centrarCaracter("EMPRESA DEMO S.A.") + "\n" +
                        "**RESUMEN DE COBRANZAS**\n" +
                        "FECHA : " + fecha.getText().toString().trim() + "\n" +
                        "HORA : " + hora + "\n" +
                        "RECIBO             MONTO\n" +
                        "========================\n" +
                        detalleimp +
                        alinearIzq("TOTAL : Gs " + ponerPuntos(sumaResumen)) + "TOTAL : Gs " + ponerPuntos(sumaResumen) + "\n" +
                        "\n" + "========================\n" +
                        fcd + "\n" +
                        "\n" + "========================" + " Recibos enviados: " + String.valueOf(sumaEnv) + " de " + String.valueOf(sumaEnv + sumanoEnv) + "\n" +
                        noEnviados +
                        "\n\n      - - - - - - -" + "     " + centrarCaracter(user) +
                        "\n\n\n\n";

    }
    //******************************* CONFIGURACION BLUETOOTH*****************************************

    void findBT() {
        try {
            // If Bluetooth is off, the system is asked to enable it, but the code does not wait
            // for the answer before reading the paired devices.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {

                    // T7 BT Printer is the name of the bluetooth printer device
                    if (device.getName().equals("T7 BT Printer")) {
                        mmDevice = device;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Errors only show a Toast and are not passed on to the caller.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens an RFCOMM socket to mmDevice and starts the reader thread. connect blocks until it
     * succeeds or fails.
     */
    void openBT() throws IOException {
        try {

            // Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            beginListenForData();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a background thread that polls the input stream and splits what arrives into
     * newline-ended lines, decoded as US-ASCII.
     */
    void beginListenForData() {
        try {
            final Handler handler = new Handler();

            // this is the ASCII code for a newline character
            final byte delimiter = 10;

            // State is reset before the thread starts, so each connection begins with an empty
            // buffer.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {

                    // The loop ends when the thread is interrupted, when closeBT sets stopWorker,
                    // or when a read throws.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            int bytesAvailable = mmInputStream.available();

                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        // After a newline the buffer restarts at position 0, and
                                        // the newline itself is never stored.
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });

                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (IOException ex) {
                            stopWorker = true;
                        }

                    }
                }
            });

            workerThread.start();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the ticket using the platform's default charset. Write errors show a Toast.
     */
    void sendData(String stringimpr) throws IOException {

        try {

            mmOutputStream.write(stringimpr.getBytes());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * stopWorker is set first so the reader loop exits, then both streams and the socket are
     * closed.
     */
    void closeBT() throws IOException {
        try {
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

//*****PARA CENTRAR LOS CARACTERE Y HACER SALTO CUANDO EL TODO SUPERA EL TAMANHO TERMINADO EN ESPACIO******

    public String centrarCaracter(String cadena) {
        // Short text is padded on the left only. E.g. "TOTAL" (5 characters) gets (24-5)/2 = 9
        // spaces. "EMPRESA DE SERVICIOS GENERALES" (30) splits at the space at index 20, giving
        // "EMPRESA DE SERVICIOS" with 2 spaces and "GENERALES" with 7.
        int longitud = 24;//DEBE DE DIVIDIR LA COLUMNAS PARA CENTRAR LA PALABRA
        String espacio = "", caracter;
        int pos = longitud;

        // Longer text is split at the last space within the first 24 characters, or after the 24th
        // character when there is none, into two centered lines. The second line is not split again.
        if (cadena.length() > longitud) {

            String principal_aux = cadena.substring(0, longitud);
            //se crea esta forma para preguntar si se incluye un espacio en blanco
            for (int i = principal_aux.length() - 1; i > 0; i--) {
                char letra = principal_aux.charAt(i);
                if (letra == ' ') {
                    pos = i;
                    break;
                }
            }
            String principal = cadena.substring(0, pos);
            int longitudespacio = (longitud - principal.length()) / 2;
            for (int i = 0; i < longitudespacio; i++) {
                espacio = espacio + " ";
            }
            principal = espacio + principal;

            // Skips the space the text was split at.
            String secundario = cadena.substring(cadena.charAt(pos) == ' ' ? pos + 1 : pos, cadena.length());
            longitudespacio = (longitud - secundario.length()) / 2;
            espacio = "";
            for (int i = 0; i < longitudespacio; i++) {
                espacio = espacio + " ";
            }
            secundario = espacio + secundario;
            caracter = principal + "\n" + secundario;
        } else {
            int longitudespacio = (longitud - cadena.length()) / 2;
            for (int i = 0; i < longitudespacio; i++) {
                espacio = espacio + " ";
            }
            caracter = espacio + cadena;
        }
        return caracter;
    }

    /**
     * Returns only the padding, 24 minus the text length, and the caller appends the text itself.
     * E.g. "TOTAL : Gs 1.500.000" (20 characters) gets 4 spaces. Text of 24 or more characters
     * gets none.
     */
    public String alinearIzq(String textoder) {
        int longitud = 24;
        String espacio = "";

        int longitudespacio = longitud - textoder.length();
        for (int i = 0; i < longitudespacio; i++) {
            espacio = espacio + " ";
        }

        return espacio;
    }

    /**
     * Returns the price right-aligned in the columns left after the prefix, but only when that
     * room is at least the price length plus 2. Otherwise the price goes on a new line,
     * right-aligned to 24. E.g. an 18-character prefix leaves 6 columns, too few for "1.500.000",
     * so it wraps.
     */
    public static String RecortaCaracteres(String primercaracter, String precio) {
        int longitud = 24;
        String resultado = "";
        int longitudespacio = longitud - primercaracter.length();
        if (primercaracter.length() > longitud) {
            if (longitudespacio >= precio.length() + 2) {
                resultado = String.format("%" + longitudespacio + "s", precio);
            } else {
                // Prefixes over 24 characters always land here. Cutting this 24-space string by
                // the price length leaves the padding that right-aligns the price.
                String espacio = "                        ";
                resultado = espacio.substring(precio.length());
                resultado = "\n" + resultado + precio;
            }
        } else {
            if (longitudespacio >= precio.length() + 2) {
                resultado = String.format("%" + longitudespacio + "s", precio);
            } else {
                resultado = String.format("%" + longitud + "s", precio);
                resultado = "\n" + resultado;
            }
        }
        return (resultado);
    }

    @Override
    public void onBackPressed() {
        try {
            // A non-null output stream means openBT connected at some point, so the link is closed
            // before leaving the screen.
            if (mmOutputStream!=null) {
                closeBT();
            }
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

        super.onBackPressed();
    }
}
