/*
 * Builds, shows and prints a receipt for one collection on a Bluetooth printer whose lines are 24
 * columns wide. onCreate reads the collection code, the mode flag modificar and the user code from
 * the intent extras, connects to the printer and, unless the mode is "2", builds the receipt.
 * ConstruirImpresion reads the company, header, invoice and payment rows from the local SQLite
 * database, fills the on-screen views and puts the whole printer text in stringimpr, using the
 * helpers that centre text, right-align it and spell amounts out in Spanish words. btnImprimir
 * rebuilds that text, sends it and then raises the stored print count. The build checks that count
 * against a three-copy limit, which a server-side permission can lift.
 */
package com.valvinix.ajeruremovilCobranza;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class Impresion extends AppCompatActivity {
    ImageButton imprimir;
    TextView empresa, ruc, direccion, comprobante, fecha, cliente, total, formacob, documento, firma, facturas, importe, totalforcob;
    TextView vuelto, importeletra, fechavalidez;
    /**
     * stringimpr holds the full printer text that ConstruirImpresion builds and btnImprimir sends.
     * imp builds up the on-screen invoice lines and must be null before each build, or the lines
     * pile up. impresocant is the copy number printed in the footer.
     */
    String user, clienteimp, comprobanteimp, documentoimp, codcobranza, totalgral, fechaimp, coduser, imp, vueltoimp, COBRADOR, FECHACOBRO, fecgraimp, stringimpr, modificar;
    String importecobro, fechacobro, vendedorimp, numventa, stringimprRes, strdetalle, impresocant;
    ListView detalle, detalle2;
    ArrayAdapter adapter;
    /**
     * Number of copies that one press of the print button sends. onCreate sets it to 1 whatever
     * modificar is.
     */
    int contimp;
    Double desc, sumaResumen, totalgraliva, iva10imp, iva5imp, gravada10imp, gravada5imp, exentaimp;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * The read buffer and its position belong to the reader thread that beginListenForData starts.
     * stopWorker is volatile so that loop sees closeBT setting it from the UI thread.
     */
    byte[] readBuffer;
    ArrayList<String> ListaCabecera, Listaimpresion;
    int readBufferPosition;
    volatile boolean stopWorker;

    /**
     * Scales, rounds to the nearest whole number and scales back. With 1.2367 and 2 decimals,
     * 123.67 rounds to 124, giving 1.24.
     */
    public static Double FormatearDecimales(final Double numero, final Integer numeroDecimales) {
        return Math.round(numero * Math.pow(10, numeroDecimales)) / Math.pow(10, numeroDecimales);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impresion);
        empresa = (TextView) findViewById(R.id.empresa);
        ruc = (TextView) findViewById(R.id.ruc);
        direccion = (TextView) findViewById(R.id.direccion);
        comprobante = (TextView) findViewById(R.id.comprobante);
        fecha = (TextView) findViewById(R.id.fecha);
        cliente = (TextView) findViewById(R.id.cliente);
        total = (TextView) findViewById(R.id.total);
        detalle = (ListView) findViewById(R.id.detalle);
        detalle2 = (ListView) findViewById(R.id.detalle2);
        imprimir = (ImageButton) findViewById(R.id.imprimir);

        vuelto = (TextView) findViewById(R.id.vuelto);
        importeletra = (TextView) findViewById(R.id.importeletra);

        totalforcob = (TextView) findViewById(R.id.totalfc);
        documento = (TextView) findViewById(R.id.documento);
        formacob = (TextView) findViewById(R.id.textView90);
        firma = (TextView) findViewById(R.id.firma);
        facturas = (TextView) findViewById(R.id.textView76);
        imprimir = (ImageButton) findViewById(R.id.imprimir);


        // The caller must supply codcobranza, modificar and coduser. modificar in particular must
        // be present, because equals is called on it just below.
        Bundle bundle = getIntent().getExtras();
        codcobranza = bundle.getString("codcobranza");
        this.modificar = bundle.getString("modificar");
        this.coduser = bundle.getString("coduser");

        if (this.modificar.equals("0")) {
            contimp = 1;
        } else {
            contimp = 1;
        }

        // If no printer matches, mmDevice stays null and openBT fails inside its own catch. Both
        // methods report their errors in their own toasts, so this catch does not see openBT's
        // failures.
        try {

            findBT();
            openBT();

        } catch (IOException ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        // In mode "2" nothing is built when the screen opens. The text is still built each time
        // the print button is pressed.
        if(!this.modificar.equals("2")){
            ConstruirImpresion();
        }

    }
    /**
     * Returns the padding plus the price, so that the label followed by this result fills 24
     * columns with the price right-aligned. If there is not room for the price plus two spaces, it
     * returns a newline and the price right-aligned on its own line. For the label "EFECTIVO" (8
     * characters) and "150.000" (7), 16 is at least 9, so "%16s" gives nine spaces and the price.
     * For labels over 24 characters longitudespacio is negative, so the price always moves to its
     * own line.
     */
    public static String RecortaCaracteres(String caracter, String precio){

        int longitud = 24;
        int longitudespacio = longitud - caracter.length();
        if (caracter.length()> longitud){
            if (longitudespacio >=precio.length() + 2 ) {
                return String.format("%" + longitudespacio + "s",precio);
            }else{
                String espacio = "                        ";
                return  "\n" + espacio.substring(precio.length())+precio;
            }
        }else {

            if (longitudespacio >= precio.length() + 2) {
                return String.format("%" + longitudespacio + "s", precio);
            } else{
                return "\n" + String.format("%" + longitud + "s", precio);
            }
        }
    }
    public void ConstruirImpresion(){
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        String ctrlimp = "";
        // A single row of company settings is expected. Only the first row is used, and the views
        // keep their layout text if the table is empty.
        Cursor config = bd.rawQuery("SELECT UPPER(RTRIM(DESEMPRESA)), RTRIM(RUCCONTRIBUYENTE), UPPER(RTRIM(DIRECCION))" +
                "FROM CONFIGURACION", null);
        if (config.moveToFirst()) {
            empresa.setText(config.getString(0));
            ruc.setText(config.getString(1));
            direccion.setText(config.getString(2));
        }
        config.close();

        //datos de los comprobantes
        AjerureSQLite admin2 = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd2 = admin2.getWritableDatabase();
        // The inner joins mean a collection whose client or collector row is missing returns no
        // row. The fields below then stay null and ctrlimp stays empty, so parseInt in the next
        // try throws, that exception is swallowed, and the copy-limit check is skipped.
        Cursor cabeceras = bd2.rawQuery("SELECT RTRIM(C.NUMCOMPROBANTE), RTRIM(CL.APELLIDO), RTRIM(CL.NOMBRE), " +
                "RTRIM(NUMCEDULA), RTRIM(RUC), C.FECHACOBRO, RTRIM(CB.DESCOBRADOR), RTRIM(CB.NUMCOBRADOR), " +
                "IFNULL(IMPRESO,0) \n" +
                "FROM COBRANZAS C \n" +
                " JOIN CLIENTES CL ON C.CODCLIENTE = CL.CODCLIENTE\n" +
                " JOIN COBRADOR CB ON C.CODCOBRADOR = CB.CODCOBRADOR\n" +
                " WHERE C.CODCOBRANZA = ?", new String[]{codcobranza});


        if (cabeceras.moveToFirst()) {
            comprobanteimp = cabeceras.getString(0);
            comprobante.setText("Nro: " + cabeceras.getString(0));
            clienteimp = cabeceras.getString(1) + " " + cabeceras.getString(2);
            cliente.setText(cabeceras.getString(1) + " " + cabeceras.getString(2));
            // The company ID is used when present, otherwise the ID card number. Both are shown
            // under the "RUC:" label.
            if (cabeceras.getString(4).equals("")) {
                documentoimp = cabeceras.getString(3);
                documento.setText("  RUC: " + cabeceras.getString(3));
            } else {
                documentoimp = cabeceras.getString(4);
                documento.setText("  RUC: " + cabeceras.getString(4));
            }
            fechacobro = cabeceras.getString(5);
            // The signature line, on screen and in print, shows column 7, NUMCOBRADOR, not the
            // collector's name from column 6.
            vendedorimp= cabeceras.getString(7);
            firma.setText(cabeceras.getString(7));
            // ctrlimp is the stored IMPRESO plus one, and a null IMPRESO counts as 0, as in
            // totalImpreso: null gives "1", 3 gives "4". The same value is printed as the copy
            // number in the footer.
            ctrlimp=String.valueOf(Integer.parseInt(cabeceras.getString(8))+1);
            impresocant=ctrlimp;
        }
        cabeceras.close();
        bd2.close();
        try{
            // A count above 3 means this would be the fourth or a later copy. For example, a
            // stored IMPRESO of 3 gives ctrlimp 4, which needs the reprint permission. Without it,
            // the method returns before any receipt text is built.
            if(Integer.parseInt(ctrlimp)>3) {
                if(!poseePermisoParaReimprimir()){
                    Toast.makeText(this, "Solo puede hacer 3 copias, Favor consultar con administración", Toast.LENGTH_SHORT).show();
                    // The queries that would close bd later are skipped on this path, so it is
                    // closed here.
                    bd.close();
                    return;
                }
            }
        }catch (Exception ex){

        }

        // DISTINCT covers the invoice number, amount, change and installment code together. Two
        // installments of the same invoice with equal amounts therefore still appear as separate
        // lines, because CODNUMEROCUOTA differs.
        Cursor detalles = bd.rawQuery("SELECT DISTINCT RTRIM(V.NUMVENTA), FA.IMPORTE, C.VUELTOMR, FA.CODNUMEROCUOTA \n" +
                "FROM COBRANZAS C \n" +
                " JOIN FACTURAAFECTADA FA ON C.CODCOBRANZA = FA.CODCOBRANZA\n" +
                " JOIN VENTAS V ON FA.CODVENTA = V.CODVENTA\n" +
                " WHERE C.CODCOBRANZA = ?", new String[]{codcobranza});

        // totalimp adds up FA.IMPORTE from every row. vueltoimp keeps the last row's VUELTOMR,
        // which is the same on every row because it comes from the single COBRANZAS row.
        double totalimp = 0;
        ListaCabecera = new ArrayList<String>();
        Listaimpresion = new ArrayList<String>();
        while (detalles.moveToNext()) {
            double impor = detalles.getDouble(1);
            vueltoimp = detalles.getString(2);
            totalimp += impor;
            ListaCabecera.add(detalles.getString(0) + "           " + ponerPuntos(Double.parseDouble(detalles.getString(1))));

            // The label passed in includes the separating space, so the padding counts it and the
            // line comes to 24 columns.
            Listaimpresion.add(detalles.getString(0)+" "+ RecortaCaracteres(detalles.getString(0)+ " ", ponerPuntos(Double.parseDouble(detalles.getString(1)))));


            // The first line starts with eight spaces. Each line ends with a newline and eight
            // spaces, which indent the line after it.
            if (imp == null) {
                imp = "        " + detalles.getString(0) + "           " + ponerPuntos(Double.parseDouble(detalles.getString(1))) + "\n        ";

            } else {
                imp = imp + detalles.getString(0) + "           " + ponerPuntos(Double.parseDouble(detalles.getString(1))) + "\n        ";
            }


        }

        facturas.setTextSize(16);
        facturas.setTextColor(Color.BLACK);
        facturas.setText(imp);
        detalles.close();
        String detallefc = "";
        String detallefcimp = "";
        // The outer join to DEFINIDOS keeps the row when that table has no match. Several matching
        // DEFINIDOS rows give one loop pass each.
        Cursor detalles2 = bd.rawQuery("SELECT RTRIM(TFC.NUMFORCOBRO), RTRIM(TFC.DESFORCOBRO), C.IMPORTECOBRO, \n" +
                "RTRIM(D.DESDEFINIDO), D.IMPORTE \n" +
                " FROM COBRANZAS C \n" +
                " JOIN TIPOFORMACOBRO TFC ON C.CODFORCOBRO = TFC.CODFORCOBRO LEFT OUTER JOIN DEFINIDOS D ON C.CODCOBRANZA = D.CODCOBRANZA AND C.CODFORCOBRO = D.CODFORCOBRO WHERE C.CODCOBRANZA = ?", new String[]{codcobranza});
        while (detalles2.moveToNext()) {
            // The payment type code picks the layout. CHE takes its amount and details from the
            // cheque rows in traerDetalleFC. TAR and NC print the label and IMPORTECOBRO, then the
            // card or credit-note detail. EFE prints only the label and amount. Any other code
            // uses the DEFINIDOS description and amount from columns 3 and 4.
            switch (detalles2.getString(0)) {
                case "CHE":
                    detallefc = detallefc + "\n" + traerDetalleFC(codcobranza, detalles2.getString(0),0);
                    detallefcimp=detallefcimp + traerDetalleFC(codcobranza, detalles2.getString(0),1);
                    break;
                case "TAR":
                    detallefc = detallefc + "\n" + detalles2.getString(1) + "     " + ponerPuntos(Double.parseDouble(detalles2.getString(2)));
                    detallefc = detallefc + "\n" + traerDetalleFC(codcobranza, detalles2.getString(0),0);
                    detallefcimp=detallefcimp + detalles2.getString(1)+RecortaCaracteres(detalles2.getString(1),ponerPuntos(Double.parseDouble(detalles2.getString(2))));
                    detallefcimp=detallefcimp +"\n"+ traerDetalleFC(codcobranza, detalles2.getString(0),1);
                    break;
                case "NC":
                    detallefc = detallefc + "\n" + detalles2.getString(1) + "     " + ponerPuntos(Double.parseDouble(detalles2.getString(2)));
                    detallefc = detallefc + "\n" + traerDetalleFC(codcobranza, detalles2.getString(0),0);
                    detallefcimp=detallefcimp + detalles2.getString(1)+RecortaCaracteres(detalles2.getString(1),ponerPuntos(Double.parseDouble(detalles2.getString(2))));
                    detallefcimp=detallefcimp +"\n"+ traerDetalleFC(codcobranza, detalles2.getString(0),1);

                    break;
                case "EFE":
                    detallefc = detallefc + "\n" + detalles2.getString(1) + "     " + ponerPuntos(Double.parseDouble(detalles2.getString(2)));
                    detallefcimp=detallefcimp + detalles2.getString(1)+RecortaCaracteres(detalles2.getString(1),ponerPuntos(Double.parseDouble(detalles2.getString(2))))+"\n";
                    break;
                default:
                    detallefc = detallefc + "\n" + detalles2.getString(1) + "     " + ponerPuntos(Double.parseDouble(detalles2.getString(4))) + "\n" + detalles2.getString(3);
                    detallefcimp=detallefcimp +"\n"+ detalles2.getString(1)+RecortaCaracteres(detalles2.getString(1),ponerPuntos(detalles2.getDouble(4)))+detalles2.getString(3)+"\n";
                    break;

            }
            // The view is set on each pass, so after the loop it shows every payment line gathered
            // so far.
            formacob.setText(detallefc);
        }
        detalles2.close();
        bd.close();

        // Double.toString gives "1500000.0", and from 10^7 up it gives scientific form such as
        // "1.5E7". Both parseDouble and the BigDecimal in cantidadConLetra accept either form.
        totalgral = Double.toString(totalimp);
        total.setText("TOTAL : Gs " + ponerPuntos(Double.parseDouble(totalgral)) + "   ");

        fecha.setText("  Fecha: " + fechacobro);

        fechaimp = fechacobro;
        // The time of this build, not the collection date. It goes into the footer next to the
        // copy number.
        fecgraimp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());

        importeletra.setText(cantidadConLetra(totalgral));

        // constucion del string a imprimir
        strdetalle = "";
        for (int i =0; i < Listaimpresion.size(); i++) {
            strdetalle = strdetalle + Listaimpresion.get(i) + "\n";
        }
        // Each TOTAL line and the footer stamp are right-aligned by putting the padding from
        // alinearIzq in front of the same text. The header lines are centred and may wrap onto two
        // lines. The text ends with a tear line and blank lines to feed the paper past the cutter.
        stringimpr = "        ******\n" + centrarCaracter(empresa.getText().toString()) + "\n"
                + centrarCaracter("R.U.C. " + ruc.getText().toString()) + "\n" +
                centrarCaracter(direccion.getText().toString()) + "\n ** RECIBO DE DINERO **\n" +
                centrarCaracter("Nro: " + comprobanteimp) + "\nFECHA : " + fechaimp + "\nCLIENTE: " +
                clienteimp + "\nRUC/CI : " + documentoimp + "\nFactura       Importe\n" +
                "========================\n" + strdetalle + alinearIzq("TOTAL : Gs " + ponerPuntos(Double.parseDouble(totalgral))) + "TOTAL : Gs " + ponerPuntos(Double.parseDouble(totalgral)) +
                "\n\nFORMA DE PAGO    IMPORTE\n========================\n" + detallefcimp +
                alinearIzq("TOTAL : Gs " + ponerPuntos(Double.parseDouble(totalgral))) +
                "TOTAL : Gs " + ponerPuntos(Double.parseDouble(totalgral)) + "\nSon Gs: " + importeletra.getText().toString() +
                "\n\nVuelto: Gs. " + vueltoimp + "\n\n\n      ------------    \n           "
                + vendedorimp +"           \n\n\n" + alinearIzq(fecgraimp+"  "+impresocant) +
                fecgraimp+"  "+impresocant+ "\n  - - - - - - - - - -  \n\n\n";

    }
    public void btnImprimir(View view) {
        // Each pass resets imp so the invoice lines are not appended to the previous build,
        // rebuilds the text (which also re-reads the copy count and re-runs the three-copy check),
        // sends it, then bumps IMPRESO. A failed write throws, so that copy is not counted.
        for (int i =0; i < contimp;  i++) {
            this.imp = null;
            ConstruirImpresion();
            try {
                sendData(stringimpr);
                stringimpr = "";
                totalImpreso();
            }catch (IOException ex) {
                Toast.makeText(getApplicationContext(),ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Asks the server database, through MainActivity.ConexionBD, for the user's rights on the
     * 'REIMPRIMIR COBRANZA' module. The user is found by matching coduser against
     * COBRADOR.NUMCOBRADOR. The bracketed column names are T-SQL quoting for reserved words. Only
     * a row with both SELECT and PRINT equal to 1 returns true. A missing row returns false, and
     * any exception shows a toast and returns false.
     */
    private boolean poseePermisoParaReimprimir() {
        Connection con = null;
        try{
            MainActivity Main = new MainActivity();
            String Consulta ="SELECT [SELECT], [INSERT], [UPDATE], [DELETE], [PRINT]\n" +
                    "FROM MODULOUSUARIO MU JOIN MODULOS M ON M.CODMODULO = MU.CODMODULO\n" +
                    "AND M.DESMODULO = 'REIMPRIMIR COBRANZA' AND MU.CODUSUARIO =" +
                    "( SELECT USUARIO FROM COBRADOR WHERE NUMCOBRADOR = ?)";
            con = Main.ConexionBD();
            PreparedStatement st = con.prepareStatement(Consulta);
            st.setString(1, coduser);
            ResultSet rs = st.executeQuery();
            if(rs.next()){
                int select = rs.getInt("SELECT");
                int print = rs.getInt("PRINT");

                rs.close();
                st.close();
                if(select==1 && print==1){
                    return true;
                }else{
                    return false;
                }

            }else{return false;}

        }catch(Exception e){
            Toast.makeText(getApplicationContext(), "Ha ocurrido un inconveniente al conectarse con el servidor, favor \n" +
                    "verifique sus datos!", Toast.LENGTH_LONG).show();
            return false;
        }finally {
            // Closing the connection also closes its statement and result set.
            try {
                if (con != null) con.close();
            }catch (Exception ex){
            }
        }
    }
    //Bluetooth
    void findBT() {
        // Turning Bluetooth on through the request intent happens asynchronously, but the paired
        // devices are read straight away. While the adapter is off, that set is empty and mmDevice
        // stays null. A device with no Bluetooth adapter throws here, and the catch turns that
        // into a toast.
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0){
                // Only a paired device whose name matches this exact string is chosen. The first
                // match wins.
                for (BluetoothDevice device : pairedDevices) if (device.getName().equals("T7 BT Printer")) {
                        mmDevice = device;
                        break;
                    }
                }
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    void openBT() throws IOException {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard //SerialPortService ID
            // connect blocks until the link is up or fails. On failure the toast is the only
            // signal: the streams stay null, and a later sendData then throws its wrapped
            // IOException.
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            beginListenForData();
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    void beginListenForData() {
        try {
            // The Handler is bound to the thread that calls this method, which is the UI thread
            // when called from onCreate, so posted runnables run there.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Polls available() in a loop with no pause until closeBT sets stopWorker, the
                    // thread is interrupted or a read fails.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // On byte 10 the bytes gathered so far are copied out as one
                                    // line and the position goes back to 0. Any other byte is
                                    // added to the 1024-byte buffer.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(
                                                readBuffer, 0,
                                                encodedBytes, 0,
                                                encodedBytes.length
                                        );
                                        new String(encodedBytes, "US-ASCII");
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
                        }catch (IOException ex) {
                            // A failed read, for example when the socket is closed, ends the loop.
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * getBytes uses the platform default charset, so characters such as ñ take more than one byte
     * on the printer. Any failure, including no open connection, is thrown as an IOException.
     */
    void sendData(String datos) throws IOException {
        try{
            mmOutputStream.write(datos.getBytes());
        }catch (Exception e){
            throw new IOException(e.getMessage(), e);
        }
    }

    void closeBT() throws IOException {
        try {
            // stopWorker is set first so the reader loop exits. Closing the socket also makes a
            // pending read fail, which stops it as well. Any failure, including null streams when
            // the connection never opened, is shown as a toast rather than thrown.
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public String DiseñoImpresion() {
        return "prueba";
    }

    @Override
    public void onBackPressed() {

        // setCancelable(false) forces an explicit SI or NO. SI runs the normal back handling,
        // which finishes the activity, then closes the printer link.
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
        dialogo1.setTitle("Confirmar");
        dialogo1.setMessage("¿Cancelar Impresión factura?");
        dialogo1.setCancelable(false);
        dialogo1.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                Impresion.super.onBackPressed();
                try {
                    // Both branches close the link and finish, whatever modificar holds.
                    if (Integer.parseInt(modificar) == 1) {
                        closeBT();
                        finish();
                    } else {
                        closeBT();
                        finish();
                    }
                }catch (IOException ex) {
                    Toast.makeText(getApplicationContext(),ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialogo1.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                dialogo1.cancel();
            }
        });
        dialogo1.show();
    }

    @Override
    protected void onDestroy() {
        // Closes the printer link and its reader thread however the screen ends, e.g. on rotation,
        // since onCreate opens a new one.
        try {
            // mmOutputStream is only set after a successful connect, so closeBT runs only when a
            // link was opened.
            if (mmOutputStream != null) {
                closeBT();
            }
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        super.onDestroy();
    }

    /**
     * ban 0 gives the free on-screen layout and ban 1 the 24-column printer layout. The outer
     * joins return one row for each combination of cheque, credit note and card for the
     * collection. CHE appends every matching cheque. NC and TAR overwrite cadena on each row, so
     * the last row's value is returned. With no rows, or a different code, the result is "".
     */
    public String traerDetalleFC(String codcobranza, String cobro, int ban) {

        String cadena="";
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor formacobro = bd.rawQuery("SELECT RTRIM(CH.NUMCHEQUE), RTRIM(B.DESBANCO), FECHAVCTO," +
                "RTRIM(NC.NUMNOTACREDITO), RTRIM(TT.DESTARJETA), RTRIM(T.NUMTARJETA), CH.IMPORTE, CH.CODFORCOBRO FROM COBRANZAS C LEFT OUTER JOIN " +
                "CHEQUERECIBIDO CH ON C.CODCOBRANZA = CH.CODCOBRANZA AND C.CODFORCOBRO=CH.CODFORCOBRO LEFT OUTER JOIN BANCO B ON CH.CODBANCO = B.CODBANCO " +
                "LEFT OUTER JOIN " +
                "NOTACREDITO NC ON C.CODCOBRANZA = NC.CODCOBRANZA " +
                "LEFT OUTER JOIN " +
                "TARJETA T ON C.CODCOBRANZA = T.CODCOBRANZA LEFT OUTER JOIN TIPOTARJETA TT ON T.CODTARJETA = TT.CODTARJETA " +
                "WHERE C.CODCOBRANZA = ?", new String[]{codcobranza});
        while (formacobro.moveToNext()) {
            switch (cobro) {

                case "CHE":
                    if(formacobro.getString(0)!=null) {
                        // Only cheque rows whose CODFORCOBRO reads "2" are printed.
                        if(formacobro.getString(7).equals("2")) {
                            if(ban==0){
                                cadena = cadena + "CHEQUE     " + ponerPuntos(formacobro.getDouble(6)) + "\n";
                                cadena = cadena + formacobro.getString(0) + "    " + formacobro.getString(1) + "\nVencimiento     " + formacobro.getString(2);
                            }else{
                                cadena = cadena + "CHEQUE"+ RecortaCaracteres("CHEQUE",ponerPuntos(formacobro.getDouble(6)))+ "\n";
                                cadena = cadena + formacobro.getString(0) + RecortaCaracteres(formacobro.getString(0),formacobro.getString(1)) + "\nVencimiento"+RecortaCaracteres("Vencimiento",formacobro.getString(2));
                            }
                        }
                    }
                    break;
                case "NC":
                    cadena = formacobro.getString(3);
                    break;
                case "TAR":
                    if(ban==1) {
                        cadena = formacobro.getString(4) + RecortaCaracteres(formacobro.getString(4),formacobro.getString(5));
                    }else {
                        cadena = formacobro.getString(4) + "    " + formacobro.getString(5);
                    }
                    break;

            }
        }
        formacobro.close();
        bd.close();
        return cadena;
    }

    /**
     * Dots group thousands and a comma marks the cents, whatever the device's language: 1500000
     * gives "1.500.000" and 1234.5 gives "1.234,5".
     */
    public String ponerPuntos(double cifra) {

        // At most two decimals are shown, trailing zeros are dropped, and the default HALF_EVEN
        // rounding applies: 1234.567 gives "1.234,57".
        DecimalFormat formatea = new DecimalFormat("###,###.##", DecimalFormatSymbols.getInstance(new Locale("es", "PY")));

        return formatea.format(cifra);

    }

    /**
     * Cents are cut off by ROUND_DOWN and toBigInteger, so only the whole part is spelled out. The
     * number is split into groups of three digits, each spelled by triTexto. For example, 1234567
     * gives "Un Millon Doscientos Treinta y Cuatro Mil Quinientos Sesenta y Siete ". Each word
     * keeps a trailing space, and 1000 reads "Un Mil ".
     */
    public static String cantidadConLetra(String s) {
        StringBuilder result = new StringBuilder();
        BigDecimal totalBigDecimal = new BigDecimal(s)
                .setScale(2, BigDecimal.ROUND_DOWN);
        long parteEntera = totalBigDecimal.toBigInteger().longValue(); // 1234567
        int triUnidades = (int) ((parteEntera % 1000)); // 567
        int triMiles = (int) ((parteEntera / 1000) % 1000); // 234
        int triMillones = (int) ((parteEntera / 1000000) % 1000); // 1
        int triMilMillones = (int) ((parteEntera / 1000000000) % 1000); // 0

        // Zero is the only input that yields "Cero ". Every other value builds its text from the
        // non-zero groups.
        if (parteEntera == 0) {
            result.append("Cero ");
            return result.toString();
        }

        if (triMilMillones > 0)
            result.append(triTexto(triMilMillones).toString()
                    + "Mil ");
        if (triMillones > 0)
            result.append(triTexto(triMillones).toString());

        // "Millon" is singular only when the millions group is 1 and there are no
        // thousand-millions. So 1000000000 reads "Un Mil Millones " and 2000000 reads "Dos
        // Millones ".
        if (triMilMillones == 0 && triMillones == 1)
            result.append("Millon ");
        else if (triMilMillones > 0 || triMillones > 0)
            result.append("Millones ");

        if (triMiles > 0)
            result.append(triTexto(triMiles).toString() + "Mil ");
        if (triUnidades > 0)
            result.append(triTexto(triUnidades).toString());
        return result.toString();
    }

    /**
     * Spells 0 to 999, each word followed by a space, and returns an empty builder for 0. 100 is
     * "Cien " but 101 is "Ciento Un ". 10 to 15 and round 20 return fixed words. 16 to 19 and 21
     * to 29 join a prefix to the unit with no space, so 17 is "DieciSiete " and 22 is "VeintiDos
     * ". "y " is inserted only from 31 upward.
     */
    private static StringBuilder triTexto(int n) {
        StringBuilder result = new StringBuilder();
        int centenas = n / 100; // 5
        int decenas = (n % 100) / 10; // 6
        int unidades = (n % 10); // 7

        switch (centenas) {
            case 0:
                break;
            case 1:
                if (decenas == 0 && unidades == 0) {
                    result.append("Cien ");
                    return result;
                }
                result.append("Ciento ");
                break;
            case 2:
                result.append("Doscientos ");
                break;
            case 3:
                result.append("Trescientos ");
                break;
            case 4:
                result.append("Cuatrocientos ");
                break;
            case 5:
                result.append("Quinientos ");
                break;
            case 6:
                result.append("Seiscientos ");
                break;
            case 7:
                result.append("Setecientos ");
                break;
            case 8:
                result.append("Ochocientos ");
                break;
            case 9:
                result.append("Novecientos ");
                break;
        }
        switch (decenas) {
            case 0:
                break;
            case 1:
                if (unidades == 0) {
                    result.append("Diez ");
                    return result;
                } else if (unidades == 1) {
                    result.append("Once ");
                    return result;
                } else if (unidades == 2) {
                    result.append("Doce ");
                    return result;
                } else if (unidades == 3) {
                    result.append("Trece ");
                    return result;
                } else if (unidades == 4) {
                    result.append("Catorce ");
                    return result;
                } else if (unidades == 5) {
                    result.append("Quince ");
                    return result;
                } else {
                    result.append("Dieci");
                    break;
                }
            case 2:
                if (unidades == 0) {
                    result.append("Veinte ");
                    return result;
                } else {
                    result.append("Veinti");
                    break;
                }
            case 3:
                result.append("Treinta ");
                break;
            case 4:
                result.append("Cuarenta ");
                break;
            case 5:
                result.append("Cincuenta ");
                break;
            case 6:
                result.append("Sesenta ");
                break;
            case 7:
                result.append("Setenta ");
                break;
            case 8:
                result.append("Ochenta ");
                break;
            case 9:
                result.append("Noventa ");
                break;
        }
        if (decenas > 2 && unidades > 0)
            result.append("y ");
        switch (unidades) {
            case 0:
                break;
            case 1:
                result.append("Un ");
                break;
            case 2:
                result.append("Dos ");
                break;
            case 3:
                result.append("Tres ");
                break;
            case 4:
                result.append("Cuatro ");
                break;
            case 5:
                result.append("Cinco ");
                break;
            case 6:
                result.append("Seis ");
                break;
            case 7:
                result.append("Siete ");
                break;
            case 8:
                result.append("Ocho ");
                break;
            case 9:
                result.append("Nueve ");
                break;
        }
        return result;
    }

    /**
     * Centres text on a 24-column line with leading spaces only: "ABC" gets 10. Longer text is
     * split at the last space within the first 24 characters, or after the 24th character when
     * there is none, and each half is centred. The second half can still exceed 24.
     */
    public String centrarCaracter(String cadena){


        String caracter;
        int longitud = 24;
        int pos=longitud;
        String espacio="";
        if (cadena.length()> longitud){
            String cortado = cadena.substring(0,longitud);
            // The search stops before index 0, so a leading space is never a split point. pos
            // stays 24 when no space is found.
            for(int i =cortado.length()-1; i>0 ; i--  ){
                if (cortado.charAt(i) == ' '){
                 pos = i;
                 break;
                }
            }
            String principal = cadena.substring(0,pos);
            // For a principal part of 20 characters, (24 - 20) / 2 gives two leading spaces.
            // Integer division rounds odd leftovers down.
            int longitudespacio =(longitud-principal.length())/2;
            for (int i = 0; i < longitudespacio; i++){
                espacio = espacio + " ";
            }
            principal = espacio + principal;
            // Skips the space the text was split at.
            String secundario= cadena.substring(cadena.charAt(pos) == ' ' ? pos+1 : pos,cadena.length());
            longitudespacio =(longitud-secundario.length())/2;
            espacio = "";
            for (int i = 0; i < longitudespacio; i++){
                espacio = espacio + " ";
            }
            secundario = espacio + secundario;
             caracter = principal+"\n"+secundario;
            return caracter;
        }else {
            int longitudespacio = (longitud - cadena.length()) / 2;
            for (int i = 0; i < longitudespacio; i++) {
                espacio = espacio + " ";
            }
            caracter = espacio + cadena;
            return caracter;
        }

    }
    /**
     * Returns only the padding, and the caller appends the text after it. "TOTAL : Gs 1.500.000"
     * is 20 characters, so it gets four spaces. Text of 24 characters or more gets no padding.
     */
    public String alinearIzq(String caracter){
        String espacio="";
        int longitudespacio = 24 - caracter.length();
        for(int i = 0; i< longitudespacio; i++){
            espacio = espacio+" ";
        }
        return espacio;
    }

    /**
     * Reads the stored print count, treating null as 0, adds one and writes it back. A stored 2
     * becomes 3, and impresocant becomes "3". This equals the copy number that ConstruirImpresion
     * printed in the footer of the copy just sent.
     */
    public void totalImpreso(){
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor impresos = bd.rawQuery("SELECT IFNULL(IMPRESO,0) FROM COBRANZAS WHERE CODCOBRANZA = ?", new String[]{codcobranza});
        if (impresos.moveToFirst()) {
            this.impresocant = impresos.getString(0);
        }
        // IMPRESO is read as text here, so both a null and the literal text "null" count as zero
        // before the increment.
        if(this.impresocant != null) {
            if(!this.impresocant.equals("null"))
                this.impresocant = impresos.getString(0);
            else
                this.impresocant = "0";

        }else
            this.impresocant="0";

        this.impresocant = Integer.toString(Integer.parseInt(this.impresocant) + 1);
        // The value put into the SQL is always digits from Integer.toString. The collection code
        // is passed as a bound argument.
        bd.execSQL("UPDATE COBRANZAS SET IMPRESO = " + this.impresocant + " WHERE CODCOBRANZA = ?", new Object[]{codcobranza});
        impresos.close();
        bd.close();
        admin.close();
    }


}
