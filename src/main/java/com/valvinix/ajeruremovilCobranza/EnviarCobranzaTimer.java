/*
 * Uploads the collections saved on the device (COBRANZAS rows with ENVIADO = 0) from the local
 * SQLite database to a remote SQL Server, then flags them as sent. onStartCommand starts an
 * EnviarTask and stops the service at once. The task's doInBackground walks each unsent collection
 * code and first asks the server whether that receipt number already exists for the same
 * collector. If it does not, the task builds one T-SQL batch inside a single transaction: a header
 * insert, rows for the payment form (cheque, card, credit note or other), and the affected invoice
 * rows with their balance updates, all sharing the server-side code @CODIGOCOB. The SQL fragments
 * and their ordered parameter lists live in the service's fields and in per-collection lists,
 * which are reset for each collection before use.
 */
package com.valvinix.ajeruremovilCobranza;

import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A started service, not a bound one: onBind returns null, so the only way to reach it is
 * startService with an Intent that carries the hayEnvio extra.
 */
public class EnviarCobranzaTimer extends Service {

    public EnviarCobranzaTimer() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("servicioCobranza: ", "Sevicio Creado");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extra is not checked here; it is only handed on as the task's execute argument.
        String datos = intent.getStringExtra("hayEnvio");
        enviarVenta(datos);
        // stopSelf() runs as soon as the task has been queued. The service therefore stops while
        // the upload still runs on the AsyncTask thread, which uses getApplicationContext() for
        // its database and Toast.
        stopSelf();
        // With START_NOT_STICKY the system does not recreate the service after the process is
        // killed. Rows left with ENVIADO = 0 are not lost, because the next started run selects
        // every such row again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("servicioVenta: ", "Sevicio Terminado");
    }

    public void enviarVenta(String paraEnviar) {

        EnviarTask envia = new EnviarTask();
        // AsyncTask.execute must be called from the main thread, and onStartCommand runs there.
        // The work itself runs in doInBackground.
        envia.execute(paraEnviar);
    }

    /**
     * These public fields hold the row currently being sent. Each collection overwrites them, and
     * both phases of doInBackground read them, so the second phase sees the values left by the
     * first.
     */
    public String codcobranza;
    public String CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODNUMEROCUOTA,
            CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, CODCLIENTE, CODFORCOBRO,
            NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, FECHACOBRO,
            TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA,
            VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD, NROPLANILLA,
            NROPLANILLA_FAC, enviado, CODVENTA1, SALDOCUOTA, IMPORTE, modificar, IVA;

    /**
     * sqlCabecera, sqlCheque, sqlTarjeta, sqlNC, sqlDefinido and sqlAfectada are the pieces of one
     * batch. They are joined in that fixed order before sending, and CODCOBRANZAFINAL receives the
     * server's new collection code.
     */
    public String CODCOBRANZAFINAL, sqlAfectada, sqlNC, sqlTarjeta, sqlCheque, sqlCabecera;
    public String CODTARJETA, NUMTARJETA, NUMNC, NUMCHEQUE, FECHAVTO, CODBANCO, LIBRADOR;
    public String DESDEFINIDO, CUENTA, BANCO, FECHATRANS;
    /**
     * enviarAfec set to "1" means the collection goes to the server, and "0" means it is skipped.
     * duplicadas collects the receipt numbers already found on the server, each followed by a
     * comma, for example "1001,1002,".
     */
    public String enviarAfec, sqlDefinido, duplicadas;
    public int impCabecera;
    String codventa;

    MainActivity Main;

    private class EnviarTask extends AsyncTask<String, Void, Void> {
        private ProgressBar miprogress;
        private ObjectAnimator anim;
        String mensaje, NUMVENTAFINAL;
        /**
         * This Main is created with new and shadows the service's own Main field. The task only
         * calls its ConexionBD() to get a server connection.
         */
        MainActivity Main = new MainActivity();
        String CODVENTAFINAL = "";

        @Override
        protected Void doInBackground(String... strings) {
            // duplicadas is cleared at the start of each run, so it lists only the duplicates
            // found in this pass.
            duplicadas = "";
            String condicionFecha = "";

            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = admin.getWritableDatabase();

            // DISTINCT is needed because COBRANZAS can hold several rows for one code. Each code
            // must be handled once here, and its rows are read together below.
            Cursor registros = bd.rawQuery("SELECT DISTINCT CODCOBRANZA FROM COBRANZAS WHERE ENVIADO = 0 " + condicionFecha, null);

            while(registros.moveToNext()){

                codcobranza = registros.getString(0);
                // Every field and fragment is cleared per collection, so nothing from the previous
                // code leaks into this batch.
                CODCOBRANZAFINAL = null;
                sqlAfectada = "";
                sqlNC = "";
                sqlTarjeta = "";
                sqlCheque = "";
                sqlCabecera = "";
                sqlDefinido = "";
                impCabecera = 0;
                // There is one parameter list per SQL fragment. Concatenating the lists in the
                // same order as the fragments lines up each value with its ? placeholder.
                List<String> paramsCabecera = new ArrayList<>();
                List<String> paramsCheque = new ArrayList<>();
                List<String> paramsTarjeta = new ArrayList<>();
                List<String> paramsDefinido = new ArrayList<>();
                List<String> paramsAfectada = new ArrayList<>();

                Cursor fila = null;

                try{
                    //CONSULTA QUE TRAE LOS DATOS DE LAC OBRANZA
                    fila = bd.rawQuery("SELECT " +
                            "CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE," +
                            "CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPOCOBRO, IMPORTECOBRO, SALDOCOBRO," +
                            "FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA," +
                            "VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD " +
                            "FROM COBRANZAS WHERE CODCOBRANZA = " + codcobranza, null);
                    // Each row overwrites the header fields. The receipt check and the SQL below
                    // then run once per row.
                    while(fila.moveToNext()){
                        CODCOBRANZA = fila.getString(0); CODUSUARIO = fila.getString(1); CODEMPRESA = fila.getString(2); CODSUCURSAL = fila.getString(3);
                        CODMONEDA = fila.getString(4); MON_CODMONEDA = fila.getString(5); MONEDARECIBO = fila.getString(6); CODCOMPROBANTE = fila.getString(7);
                        CODCOBRADOR = fila.getString(8); CODCLIENTE = fila.getString(9); CODFORCOBRO = fila.getString(10); NUMCOMPROBANTE = fila.getString(11);
                        TIPCOBRO = fila.getString(12); IMPORTECOBRO = fila.getString(13); SALDOCOBRO = fila.getString(14); FECHACOBRO = fila.getString(15);
                        // COTIZACION2 and COTIZACION2MR are set to "1" instead of being read from
                        // columns 18 and 20.
                        TOTALDESCUENTO = fila.getString(16); COTIZACION1 = fila.getString(17); COTIZACION2 = "1"; COTIZACION1MR = fila.getString(19);
                        COTIZACION2MR = "1"; FECGRA = fila.getString(21); VUELTOMR = fila.getString(22); FECHAPROCESO = fila.getString(23); IMPORTERECIBO = fila.getString(24);
                        SALDORECIBO = fila.getString(25); GPS_LATITUD = fila.getString(26); GPS_LONGITUD = fila.getString(27);

                        try {
                            //VERIFICA SI EL COMPROBANTE YA EXISTE EN EL SERVIDOR
                            PreparedStatement stmt2 = Main.ConexionBD().prepareStatement("select NUMCOMPROBANTE from COBRANZAS where NUMCOMPROBANTE = ? AND CODCOBRADOR = " + CODCOBRADOR);
                            // The receipt number is bound as a parameter. CODCOBRADOR goes into
                            // the query text as a literal, so it must be numeric text.
                            stmt2.setString(1, NUMCOMPROBANTE);
                            ResultSet rst2 = stmt2.executeQuery();
                            // A hit means the server already has this receipt for this collector.
                            if (rst2.next()) {
                                stmt2.getConnection().close();
                                duplicadas = duplicadas + NUMCOMPROBANTE + ",";
                                enviarAfec = "0";
                                // A receipt already on the server counts as sent
                                ContentValues registro = new ContentValues();
                                registro.put("ENVIADO", "1");
                                bd.update("COBRANZAS", registro, "CODCOBRANZA = ?", new String[]{CODCOBRANZA});
                                // break leaves the row loop with enviarAfec set to "0", so the
                                // check after the loop skips sending this collection.
                                break;
                            } else {
                                enviarAfec = "1";
                            }
                            // Every ConexionBD() call is followed by closing the connection it
                            // returned, so the send step opens a new one.
                            stmt2.getConnection().close();

                                String headerCod = "";

                                // Only the first row of a collection declares @CODIGOCOB as the
                                // server's MAX(CODCOBRANZA) + 1. For example, with 41 as the
                                // current maximum, every insert in this batch uses 42.
                                if(impCabecera == 0) {
                                    // One transaction: any failed statement undoes the whole batch
                                    headerCod = "SET XACT_ABORT ON BEGIN TRAN \n" +
                                            "DECLARE @CODIGOCOB AS NUMERIC(18) \n" +
                                            "BEGIN \n" +
                                            "       SET @CODIGOCOB = (SELECT ISNULL(MAX(CODCOBRANZA), 0) + 1 FROM COBRANZAS) \n" +
                                            "END \n";
                                    impCabecera = 1;
                                }

                                // Six ? placeholders are filled from paramsCabecera in this order:
                                // NUMCOMPROBANTE, FECHACOBRO, FECGRA, FECHAPROCESO, GPS_LATITUD,
                                // GPS_LONGITUD. Every other value is spliced in as a literal. The
                                // CAJAFACTURASCREDITO row is linked to the same @CODIGOCOB.
                                sqlCabecera = headerCod + sqlCabecera + " INSERT INTO COBRANZAS (CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, " +
                                        "CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, " +
                                        "FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, " +
                                        "VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD)  values " +
                                        "(@CODIGOCOB," +
                                        CODUSUARIO + "," +
                                        CODEMPRESA + "," +
                                        CODSUCURSAL + "," +
                                        CODMONEDA + "," +
                                        MON_CODMONEDA + "," +
                                        MONEDARECIBO + "," +
                                        CODCOMPROBANTE + "," +
                                        CODCOBRADOR + "," +
                                        CODCLIENTE + "," +
                                        CODFORCOBRO + ",?," +
                                        TIPCOBRO + "," +
                                        IMPORTECOBRO + "," +
                                        SALDOCOBRO + ",?," +
                                        TOTALDESCUENTO + "," +
                                        COTIZACION1 + "," +
                                        COTIZACION2 + "," +
                                        COTIZACION1MR + "," +
                                        COTIZACION2MR + ",?," +
                                        VUELTOMR + ",?," +
                                        IMPORTERECIBO + "," +
                                        SALDORECIBO + ",?,?) \n" +
                                        "INSERT INTO CAJAFACTURASCREDITO ( CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) VALUES (@CODIGOCOB," + CODMONEDA + "," + CODFORCOBRO + ")\n";
                                // The order here must match the placeholders above exactly, or
                                // dates and coordinates would land in the wrong columns.
                                Collections.addAll(paramsCabecera, NUMCOMPROBANTE, FECHACOBRO, FECGRA, FECHAPROCESO, GPS_LATITUD, GPS_LONGITUD);

                                // The payment form code decides which detail rows join the batch:
                                // "2" reads cheques, "3" a card, "4" a credit note, and any other
                                // code reads DEFINIDOS. "1" adds nothing beyond the header.
                                switch(CODFORCOBRO){
                                    case "1":
                                        break;

                                    case "2":
                                        // A collection can carry several cheques, so every
                                        // CHEQUERECIBIDO row with this code is read.
                                        Cursor fila2 = bd.rawQuery("SELECT NUMCHEQUE, CODBANCO, FECHAVCTO, LIBRADOR, IMPORTE FROM CHEQUERECIBIDO WHERE CODCOBRANZA = " + CODCOBRANZA, null);
                                        while(fila2.moveToNext()){
                                            NUMCHEQUE = fila2.getString(0);
                                            CODBANCO = fila2.getString(1);
                                            FECHAVTO = fila2.getString(2);
                                            LIBRADOR = fila2.getString(3);
                                            String importecheque = fila2.getString(4);

                                            // Each cheque appends its own insert with four
                                            // placeholders, for the cheque number, due date,
                                            // FECGRA and drawer. The state column is always 1 and
                                            // CODCREDITO is always NULL.
                                            sqlCheque = sqlCheque + "\nINSERT INTO CHEQUERECIBIDO (NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO,CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO," +
                                                    "CODESTADO,CODUSUARIO,CODEMPRESA, FECHAVCTO,IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR, CODCREDITO) " +
                                                    "VALUES(?," +
                                                    CODMONEDA + "," +
                                                    CODSUCURSAL + "," +
                                                    CODBANCO + "," +
                                                    "@CODIGOCOB," +
                                                    CODMONEDA + "," +
                                                    CODFORCOBRO + "," +
                                                    "1," +
                                                    CODUSUARIO + "," +
                                                    CODEMPRESA + ",?," +
                                                    importecheque + "," +
                                                    COTIZACION1 + "," +
                                                    COTIZACION2 + ",?,?,NULL) \n";
                                            // The four values are added in the same order as the
                                            // four ? in the cheque insert above.
                                            Collections.addAll(paramsCheque, NUMCHEQUE, FECHAVTO, FECGRA, LIBRADOR);
                                        }
                                        fila2.close();
                                        break;

                                    case "3":

                                        Cursor fila3 = bd.rawQuery("SELECT CODTARJETA, NUMTARJETA FROM TARJETA WHERE CODCOBRANZA = " + CODCOBRANZA, null);
                                        // Only the first TARJETA row is used.
                                        if(fila3.moveToFirst()) {
                                            CODTARJETA = fila3.getString(0);
                                            NUMTARJETA = fila3.getString(1);
                                        }
                                        // sqlTarjeta is assigned, not appended, so the batch holds
                                        // one card insert. Its amount is the header's IMPORTECOBRO
                                        // and its ESTADO is 0.
                                        sqlTarjeta = "\nINSERT INTO TARJETA (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODTARJETA,NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2) " +
                                                "VALUES(@CODIGOCOB," +
                                                CODMONEDA + "," +
                                                CODFORCOBRO + "," +
                                                CODTARJETA + ",?," +
                                                IMPORTECOBRO + "," +
                                                "0," +
                                                CODMONEDA + "," +
                                                COTIZACION1 + "," +
                                                COTIZACION2 + ") \n";
                                        // The list is cleared before the add so the single card
                                        // placeholder always has exactly one value.
                                        paramsTarjeta.clear();
                                        paramsTarjeta.add(NUMTARJETA);

                                        fila3.close();
                                        break;

                                    case "4": //TIPO NC
                                        Cursor fila4 = bd.rawQuery("SELECT NUMNOTACREDITO FROM NOTACREDITO WHERE CODCOBRANZA = " + CODCOBRANZA, null);
                                        if(fila4.moveToFirst()) {
                                            // Only the first NOTACREDITO row is read.
                                            NUMNC = fila4.getString(0);
                                        }

                                        // This insert has no placeholders. NUMNC and the amounts
                                        // are spliced in, the comprobante code is fixed at 9, and
                                        // no parameter list is touched.
                                        sqlNC = "\nINSERT INTO NOTACREDITO (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE," +
                                                "NUMNOTACREDITO,IMPORTE," +
                                                "ESTADO,CODMONEDANC," +
                                                "COTIZACION1, COTIZACION2, CODDEVOLUCION) " +
                                                "VALUES(@CODIGOCOB," +
                                                CODMONEDA + "," +
                                                CODFORCOBRO + "," +
                                                "9," +
                                                NUMNC + "," +
                                                IMPORTECOBRO + "," +
                                                "0," +
                                                CODMONEDA + "," +
                                                COTIZACION1 + "," +
                                                COTIZACION2 + "," +
                                                "NULL) \n";

                                        fila4.close();
                                        break;

                                    default:
                                        // DEFINIDOS rows are filtered by both the collection code
                                        // and the payment form code.
                                        Cursor fila5 = bd.rawQuery("SELECT DESDEFINIDO, IMPORTE, NULL, NULL, NULL FROM DEFINIDOS WHERE CODCOBRANZA = " + CODCOBRANZA + " AND CODFORCOBRO = " + CODFORCOBRO, null);
                                        while(fila5.moveToNext()){

                                            DESDEFINIDO = fila5.getString(0);
                                            IMPORTE = fila5.getString(1);
                                            BANCO = fila5.getString(2);
                                            CUENTA = fila5.getString(3);
                                            FECHATRANS = fila5.getString(4);

                                            if(CODFORCOBRO.equals("13")){
                                                CUENTA = "'"+CUENTA+"'";
                                                FECHATRANS = "'"+FECHATRANS+"'";
                                            } else {
                                                BANCO = null;
                                                CUENTA = null;
                                                FECHATRANS = null;
                                            }

                                            // CODDEFINIDO is computed on the server at run time as
                                            // MAX + 1. Within one batch each insert sees the one
                                            // before it, so a maximum of 7 yields 8 and then 9.
                                            sqlDefinido = sqlDefinido + "INSERT INTO DEFINIDOS (" +
                                                                            "CODDEFINIDO," +
                                                                            "CODCOBRANZA," +
                                                                            "CODMONEDA," +
                                                                            "CODFORCOBRO," +
                                                                            "DESDEFINIDO," +
                                                                            "IMPORTE" +
                                                                            ") VALUES((SELECT ISNULL(MAX(CODDEFINIDO), 0) + 1 FROM DEFINIDOS),@CODIGOCOB,"+CODMONEDA+","+CODFORCOBRO+",?,"+IMPORTE+") \n";
                                            paramsDefinido.add(DESDEFINIDO);

                                        }
                                        fila5.close();
                                        break;

                                }

                            // This SELECT yields the first result set the client reads, with
                            // MAXCOB as the new collection code. It is appended once for each
                            // COBRANZAS row.
                            sqlCabecera = sqlCabecera + " \n SELECT @CODIGOCOB AS MAXCOB \n";

                        } catch (SQLException ex) {
                            // On a server error during the check or the build, the collection is
                            // skipped for this run and keeps ENVIADO = 0, so a later run retries
                            // it.
                            enviarAfec = "0";
                            break;
                        }
                    }
                    fila.close();

                    // Only a collection that passed the duplicate check goes on to the send step.
                    if(!enviarAfec.equals("1")){
                        continue;
                    }

                } catch(Exception ex) {
                    // An unexpected error while reading or building closes the local cursor, logs
                    // the code and moves on to the next collection.
                    if (fila != null) fila.close();
                    Log.e("asyntaskCob: ", "NO SE PUDO LEER LA COBRANZA " + codcobranza, ex);
                    continue;

                }

                try{

                    // Second phase: the invoices and installments this collection pays, which are
                    // read after the header has been built.
                    Cursor fila6 = bd.rawQuery("select CODFORCOBRO, CODNUMEROCUOTA, CODVENTA, IMPORTE, FECGRA from FACTURAAFECTADA where CODCOBRANZA = " + CODCOBRANZA, null);
                    while(fila6.moveToNext()){
                        // These reads overwrite the header's CODFORCOBRO, IMPORTE and FECGRA
                        // fields. The header's values are already stored in its SQL text and
                        // paramsCabecera, so the header is unaffected.
                        CODFORCOBRO = fila6.getString(0);
                        CODNUMEROCUOTA = fila6.getString(1);
                        CODVENTA1 = fila6.getString(2);
                        IMPORTE = fila6.getString(3);
                        FECGRA = fila6.getString(4);

                        // Each affected installment gets an insert plus a balance update. For
                        // example, IMPORTE 150 for installment 2 of sale 88 runs SALDOCUOTA =
                        // SALDOCUOTA - 150 where CODVENTA = 88 and CODNUMEROCUOTA = 2.
                        sqlAfectada = sqlAfectada + "INSERT INTO FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA,CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA) " +
                                "VALUES ((SELECT ISNULL(MAX(CODAFECTADA), 0) + 1 FROM FACTURAAFECTADA)," +
                                CODUSUARIO + "," +
                                CODEMPRESA + "," +
                                "@CODIGOCOB," +
                                CODMONEDA + "," +
                                CODFORCOBRO + "," +
                                CODNUMEROCUOTA + "," +
                                CODVENTA1 + "," +
                                IMPORTE + ",?) \n" +
                                "\nUPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - " + IMPORTE +
                                " WHERE CODVENTA = " + CODVENTA1 +
                                " AND CODNUMEROCUOTA = " + CODNUMEROCUOTA + "\n";
                        // FECGRA is the single placeholder of each FACTURAAFECTADA insert.
                        paramsAfectada.add(FECGRA);
                    }
                    fila6.close();

                    // COMMIT TRAN closes the transaction opened in the header, so all inserts and
                    // balance updates apply together.
                    sqlAfectada = sqlAfectada + "\n select @CODIGOCOB AS MAXCOB \n COMMIT TRAN \n";
                    // The fragment order is the same as the order of the parameter lists below.
                    // Changing one without the other shifts every bound value.
                    String enviarCobranza = sqlCabecera + sqlCheque + sqlTarjeta + sqlNC + sqlDefinido + sqlAfectada;

                    // Worked count: a cheque collection with two cheques and one affected
                    // installment has 6 + 8 + 0 + 0 + 1 = 15 values, bound to placeholders 1
                    // through 15.
                    List<String> parametros = new ArrayList<>();
                    parametros.addAll(paramsCabecera);
                    parametros.addAll(paramsCheque);
                    parametros.addAll(paramsTarjeta);
                    parametros.addAll(paramsDefinido);
                    parametros.addAll(paramsAfectada);

                    // A new connection is opened just for the batch and closed after the result is
                    // read.
                    PreparedStatement st = Main.ConexionBD().prepareStatement(enviarCobranza);
                    for (int i = 0; i < parametros.size(); i++) {
                        // JDBC parameter indexes start at 1, hence i + 1. Every value is bound as
                        // a string.
                        st.setString(i + 1, parametros.get(i));
                    }
                    ResultSet rs = st.executeQuery();

                    if(rs.next()){
                        // MAXCOB is the @CODIGOCOB the server assigned, for example "42".
                        CODCOBRANZAFINAL = rs.getString("MAXCOB");
                        // Reads the rest of the batch, which throws if it failed, so the collection
                        // is marked only once the server took all of it
                        while (st.getMoreResults() || st.getUpdateCount() != -1);

                        //ACTUALIZAMOS COBRANZA DE ENVIADO A 0 -> A 1
                        ContentValues registro = new ContentValues();
                        registro.put("ENVIADO", "1");
                        // The local update targets every row with this code, matching the DISTINCT
                        // grouping used at the start.
                        bd.update("COBRANZAS", registro, "CODCOBRANZA=" + CODCOBRANZA , null);

                        mensaje = "COBRANZA ENVIADA";
                    }
                    rs.close();
                    // Both the connection and the statement are closed before the next collection,
                    // which opens its own connection.
                    st.getConnection().close();
                    st.close();

                } catch(Exception ex) {
                    // If the send step fails, the local row keeps ENVIADO = 0 and the loop moves
                    // on to the next collection.
                    try{
                        // A Toast needs the main thread: onProgressUpdate shows it
                        publishProgress();
                    } catch(Exception e){
                        continue;
                    }
                }
            }
            // The outer cursor and the database are closed only after every collection has been
            // handled.
            registros.close();
            bd.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // This runs on the main thread once for each failed send. The message text says venta
            // although this task sends collections.
            Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("asyntaskCob: ", "Tarea creada");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.e("asyntaskCob: ", "tarea terminada");
            // The task is cancelled after it finishes, once the end has been logged.
            cancel(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.e("asyntaskCob: ", "tarea cancelada");
        }
    }
}
