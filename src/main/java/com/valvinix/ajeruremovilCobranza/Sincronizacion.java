/*
 * Pulls data from a server database reached over JDBC into the device's local SQLite tables and
 * shows, for each table group, how many rows the device held, how many were inserted and how many
 * were updated. onCreate reads seventeen checkbox extras from the launching intent, binds the
 * count labels and starts a Sincronizar task. Its doInBackground runs fixed sections in order:
 * CORREOSDESTINATARIOS, MONEDA, EMPRESA, FACTURACOBRAR with VENTAS, TIPOCOMPROBANTE, COBRADOR,
 * CLIENTES, TIPOCLIENTE, TIPONOTIFICACION, BANCO, TIPOTARJETA, TIPOFORMACOBRO and NUMERORECIBO.
 * Most sections count local rows, take the newest local FECGRA, query the server and then insert
 * or update each returned row by its key. Counts reach the screen only through shared counter
 * fields, which onProgressUpdate, onPostExecute and onCancelled copy into the labels, and a final
 * audit row with a text summary is written to the server. A screen-dim wake lock is taken and
 * released as the activity enters and leaves the foreground.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Sincronizacion extends AppCompatActivity {

    /**
     * Section switches, filled from the checkBox1 to checkBox17 extras in onCreate. Their values
     * are passed into the task's constructor when it is created, so changing these fields after
     * the task has started does not change which sections it runs.
     */
    public boolean clientes, formadecobro, vendedores, rangos, moneda, empresa, cuenta, comprobantes, cobradores, tipos_cliente, tipos_notificacion, bancos, tarjetas, stock, tranferencia, notificacionventa, tipolista;

    /**
     * Count labels, three per section: the local row count read before the section ran, the rows
     * it inserted and the rows it updated. The task only writes to labels that onCreate binds with
     * findViewById; the others keep their default null and are only passed along.
     */
    public TextView  dismo, ingmo, actmo, disemp, ingemp, actemp, discuen, ingcuen, actcuen, distico, ingtico, actico, discob, ingcob, actcob, disven, ingven, actven, discli, ingcli, actcli, disticli, ingticli, acticli, distinot, ingtinot, actinot,
            disban, ingban, actban, distitar, ingtitar, actitar, dispro, ingpro, actpro, disrec, ingrec, actrec, disprosuc, ingprosuc, actprosuc, distra,ingtra,acttra, disnot, ingnot, actnot, error, distipolis, intipolis, acttipolis;

    /**
     * The running sync task; onCreate creates and starts a new one each time it runs.
     */
    Sincronizar sincronizar;

    /**
     * Spinner made visible by onPreExecute and hidden again by onPostExecute or onCancelled.
     */
    ProgressBar progressBar1;

    /**
     * numerosucursal is set from TraerSucursal in onCreate. Within this class numcobrador is
     * assigned only by TraerCobrador and is read by the audit insert. auditoria_obs collects the
     * summary text that becomes the audit row's OBSERVACION.
     */
    public String numerosucursal, codcobrador, numcobrador, auditoria_obs;

    /**
     * Created in onCreate as a non-reference-counted lock, then taken in onResume and given up in
     * onPause and onDestroy.
     */
    protected PowerManager.WakeLock wakelock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sincronizacion);

        // Runs on the UI thread; it returns CODIGOSUCURSAL from the CONFIGURACION row whose
        // CODCONFIGURACION is 1, or an empty string when that row is missing.
        numerosucursal = TraerSucursal();

        //wake_look
        final PowerManager pm = (PowerManager)getSystemService(this.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen on, dimmed, while the sync
        // runs. It is not reference counted: one release frees it however many acquires came
        // before, and releasing it when it is not held does nothing.
        wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "etiqueta");
        wakelock.setReferenceCounted(false);
        // This is acquired with no timeout. onResume runs right after onCreate and acquires again.
        // onPause releases it, so it is held only while the screen is in the foreground.
        wakelock.acquire();
        // fin - wake_look

        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        dismo = (TextView) findViewById(R.id.dismo);
        ingmo = (TextView) findViewById(R.id.ingmo);
        actmo = (TextView) findViewById(R.id.actmo);
        disemp = (TextView) findViewById(R.id.disemp);
        ingemp = (TextView) findViewById(R.id.ingemp);
        actemp = (TextView) findViewById(R.id.actemp);
        discuen = (TextView) findViewById(R.id.discuen);
        ingcuen = (TextView) findViewById(R.id.ingcuen);
        actcuen = (TextView) findViewById(R.id.actcuen);
        distico = (TextView) findViewById(R.id.distico);
        ingtico = (TextView) findViewById(R.id.ingtico);
        actico = (TextView) findViewById(R.id.actico);
        discob = (TextView) findViewById(R.id.discob);
        ingcob = (TextView) findViewById(R.id.ingcob);
        actcob = (TextView) findViewById(R.id.actcob);
        disven = (TextView) findViewById(R.id.disven);
        ingven = (TextView) findViewById(R.id.ingven);
        actven = (TextView) findViewById(R.id.actven);
        discli = (TextView) findViewById(R.id.discli);
        ingcli = (TextView) findViewById(R.id.ingcli);
        actcli = (TextView) findViewById(R.id.actcli);
        distinot=(TextView)findViewById(R.id.distinot);
        ingtinot=(TextView)findViewById(R.id.ingtinot);
        actinot=(TextView)findViewById(R.id.actinot);
        disban=(TextView)findViewById(R.id.disban);
        ingban=(TextView)findViewById(R.id.ingban);
        actban=(TextView)findViewById(R.id.actban);
        distitar=(TextView)findViewById(R.id.distitar);
        ingtitar=(TextView)findViewById(R.id.ingtitar);
        actitar=(TextView)findViewById(R.id.actitar);
        disrec=(TextView)findViewById(R.id.disrec);
        ingrec=(TextView)findViewById(R.id.ingrec);
        actrec=(TextView)findViewById(R.id.actrec);

        // Status line that onPostExecute fills with mensaje and then makes visible.
        error=(TextView)findViewById(R.id.error);

        // Extras of the launching intent. Bundle.getBoolean returns false for a missing key, so a
        // checkbox entry the caller left out turns its section off.
        Bundle parametros = getIntent().getExtras();

        // Going by the branches in doInBackground, checkBox1 gates CLIENTES, checkBox2
        // TIPOFORMACOBRO, checkBox4 the NUMERORECIBO ranges, checkBox5 MONEDA, checkBox6 EMPRESA,
        // checkBox7 FACTURACOBRAR, checkBox8 TIPOCOMPROBANTE, checkBox9 COBRADOR, checkBox10
        // TIPOCLIENTE, checkBox11 TIPONOTIFICACION, checkBox12 BANCO and checkBox13 TIPOTARJETA.
        clientes = parametros.getBoolean("checkBox1");
        formadecobro = parametros.getBoolean("checkBox2");
        vendedores = parametros.getBoolean("checkBox3");
        rangos = parametros.getBoolean("checkBox4");
        moneda = parametros.getBoolean("checkBox5");
        empresa = parametros.getBoolean("checkBox6");
        cuenta = parametros.getBoolean("checkBox7");
        comprobantes = parametros.getBoolean("checkBox8");
        cobradores=parametros.getBoolean("checkBox9");
        tipos_cliente=parametros.getBoolean("checkBox10");
        tipos_notificacion=parametros.getBoolean("checkBox11");
        bancos=parametros.getBoolean("checkBox12");
        tarjetas=parametros.getBoolean("checkBox13");
        stock=parametros.getBoolean("checkBox14");
        tranferencia=parametros.getBoolean("checkBox15");
        notificacionventa=parametros.getBoolean("checkBox16");
        tipolista=parametros.getBoolean("checkBox17");
        tipolista= true;

        // Arguments are matched by position, and almost every parameter is a TextView. A swapped
        // pair still compiles but sends a section's counts to another section's label, so any new
        // label has to be added in the same place here, in the constructor parameters and in the
        // constructor body.
        sincronizar = new Sincronizar(Sincronizacion.this, clientes, formadecobro,vendedores,rangos,moneda,empresa,cuenta,comprobantes,cobradores,tipos_cliente,tipos_notificacion,bancos,tarjetas,stock,tranferencia,notificacionventa,dismo, ingmo, actmo,disemp, ingemp, actemp,discuen, ingcuen, actcuen,distico, ingtico, actico,discob, ingcob, actcob, disven, ingven, actven,discli, ingcli, actcli,disticli, ingticli, acticli,distinot, ingtinot, actinot,disban, ingban, actban,distitar, ingtitar, actitar,dispro, ingpro, actpro,disrec, ingrec, actrec,disprosuc, ingprosuc, actprosuc,distra,ingtra,acttra,disnot, ingnot, actnot,error,progressBar1,distipolis, intipolis, acttipolis);
        // execute runs onPreExecute on the UI thread at once and doInBackground on a worker
        // thread; onCreate returns without waiting for the sync to finish.
        sincronizar.execute();

    }

    /**
     * Background sync with no input, no progress payload and no result. doInBackground writes its
     * counts into the int fields and calls publishProgress with no values, and the UI-thread
     * callbacks read those same fields back to redraw the labels. Because it is an inner class, it
     * reaches the activity's getApplicationContext, TraerCobrador, numcobrador and auditoria_obs
     * directly.
     */
    public class Sincronizar extends AsyncTask<Void, Void, Void> {

        /**
         * Used only to call ConexionBD and to read CONEX in doInBackground.
         */
        MainActivity Main = new MainActivity();
        Context context;
        /**
         * For each section, the field starting with dis holds the local row count read before
         * downloading, the one starting with ing the rows inserted, and the one starting with act
         * the rows updated. All start at 0, so a section whose flag is off shows 0 on its labels.
         * disconteo, ingconteo and actconteo are scratch counters reused by every section, and pos
         * is the parse position shared by every date-splitting loop.
         */
        int pos = 0, ingconteo, actconteo, disconteo, dismocont, ingmocont, actmocont, disempcont, ingempcont, actempcont,discuencont, ingcuencont, actcuencont,disticocont, ingticocont, acticocont,discobcont, ingcobcont, actcobcont,disclicont, ingclicont, actclicont,disticlicont, ingticlicont, acticlicont,distinotcont, ingtinotcont, actinotcont, disbancont, ingbancont, actbancont, distitarcont, ingtitarcont, actitarcont,disreccont, ingreccont, actreccont,disvencont, ingvencont, actvencont, disprocont, ingprocont, actprocont, disprosuccont, ingprosuccont, actprosuccont;
        int disnotcont, ingnotcont,distracont,ingtracont,acttracont, distipoliscont, intipoliscont, acttipoliscont;
        /**
         * ano, mes, dia and hora are the pieces split from a local max(FECGRA) value; they keep
         * the previous section's values until another split overwrites them. Consulta holds the
         * server query of the current section, and mensaje holds the text shown when the task
         * ends.
         */
        String ano, mes, dia, hora, mensaje, Consulta, ConsultaDisp;
        int actnotcont = 0;
        TextView dismo, ingmo, actmo, disemp, ingemp, actemp, discuen, ingcuen, actcuen, distico, ingtico, actico, discob, ingcob, actcob, disven, ingven, actven, discli, ingcli, actcli, disticli, ingticli, acticli,distinot,ingtinot,actinot,
                disban, ingban, actban, distitar, ingtitar, actitar, dispro, ingpro, actpro, disrec,ingrec,actrec, disprosuc, ingprosuc, actprosuc,distra,ingtra,acttra, disnot, ingnot, actnot, distipolis, intipolis, acttipolis;
        /**
         * The flags are boxed Booleans copied from the activity's primitives. email is not a
         * constructor argument; doInBackground sets it to true itself.
         */
        Boolean clientes, formadecobro, vendedores, rangos, moneda, empresa, cuentas, comprobantes,cobradores,tipos_cliente,tipos_notificacion, bancos, tarjetas, stock,tranferencia,notificacion_pedido, email;
        ProgressBar progressBar1;
        TextView error;

        /**
         * Only stores its arguments. notificacion_pedido receives the activity's notificacionventa
         * and cuentas receives its cuenta; the context argument is kept in a field, while the body
         * of doInBackground opens the database with the activity's application context.
         */
        public Sincronizar(Context context, Boolean clientes, Boolean formadecobro, Boolean vendedores, Boolean rangos, Boolean moneda, Boolean empresa, Boolean cuentas, Boolean comprobantes, Boolean cobradores, Boolean tipos_cliente, Boolean tipos_notificacion, Boolean bancos, Boolean tarjetas, Boolean stock, Boolean tranferencia, Boolean notificacion_pedido, TextView dismo, TextView ingmo, TextView actmo, TextView disemp, TextView ingemp, TextView actemp, TextView discuen, TextView ingcuen, TextView actcuen, TextView distico, TextView ingtico, TextView actico, TextView discob, TextView ingcob, TextView actcob, TextView disven, TextView ingven, TextView actven, TextView discli, TextView ingcli, TextView actcli, TextView disticli, TextView ingticli, TextView acticli, TextView distinot, TextView ingtinot,TextView actinot, TextView disban, TextView ingban, TextView actban, TextView distitar, TextView ingtitar, TextView actitar, TextView dispro, TextView ingpro, TextView actpro, TextView disrec, TextView ingrec, TextView actrec, TextView disprosuc, TextView ingprosuc, TextView actprosuc,TextView distra,TextView ingtra,TextView acttra, TextView disnot, TextView ingnot, TextView actnot, TextView error, ProgressBar progressBar1, TextView distipolis, TextView intipolis, TextView acttipolis) {
            this.context = context;
            this.clientes = clientes;
            this.formadecobro = formadecobro;
            this.vendedores = vendedores;
            this.rangos = rangos;
            this.moneda = moneda;
            this.empresa = empresa;
            this.cuentas = cuentas;
            this.comprobantes = comprobantes;
            this.cobradores = cobradores;
            this.tipos_cliente = tipos_cliente;
            this.tipos_notificacion = tipos_notificacion;
            this.bancos = bancos;
            this.tarjetas = tarjetas;
            this.stock = stock;
            this.tranferencia = tranferencia;
            this.notificacion_pedido = notificacion_pedido;

            this.dismo = dismo;
            this.ingmo = ingmo;
            this.actmo = actmo;
            this.disemp = disemp;
            this.ingemp = ingemp;
            this.actemp = actemp;
            this.discuen = discuen;
            this.ingcuen = ingcuen;
            this.actcuen = actcuen;
            this.distico = distico;
            this.ingtico = ingtico;
            this.actico = actico;
            this.discob = discob;
            this.ingcob = ingcob;
            this.actcob = actcob;
            this.disven = disven;
            this.ingven = ingven;
            this.actven = actven;
            this.discli = discli;
            this.ingcli = ingcli;
            this.actcli = actcli;
            this.disticli = disticli;
            this.ingticli = ingticli;
            this.acticli = acticli;
            this.distinot = distinot;
            this.ingtinot = ingtinot;
            this.actinot = actinot;
            this.disban = disban;
            this.ingban = ingban;
            this.actban = actban;
            this.distitar = distitar;
            this.ingtitar = ingtitar;
            this.actitar = actitar;
            this.dispro = dispro;
            this.ingpro = ingpro;
            this.actpro = actpro;
            this.disrec = disrec;
            this.ingrec = ingrec;
            this.actrec = actrec;
            this.disprosuc = disprosuc;
            this.ingprosuc = ingprosuc;
            this.actprosuc = actprosuc;
            this.distra=distra;
            this.ingtra=ingtra;
            this.acttra=acttra;
            this.disnot = disnot;
            this.ingnot = ingnot;
            this.actnot = actnot;
            this.progressBar1 = progressBar1;
            this.distipolis = distipolis;
            this.intipolis = intipolis;
            this.acttipolis = acttipolis;
            this.error=error;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the spinner is visible for
            // the whole download.
            progressBar1.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground returns. doInBackground returns normally
            // on success, after a caught SQLException and when there is no connection, so labels
            // and the message are set in all three cases.
            progressBar1.setVisibility(View.GONE);
            dismo.setText("En dispositivo: " + String.valueOf(dismocont));
            ingmo.setText("Ingresados: " + String.valueOf(ingmocont));
            actmo.setText("Actualizados: " + String.valueOf(actmocont));
            disven.setText("En dispositivo: " + String.valueOf(disvencont));
            ingven.setText("Ingresados: " + String.valueOf(ingvencont));
            actven.setText("Actualizados: " + String.valueOf(actvencont));
            disemp.setText("En dispositivo: " + String.valueOf(disempcont));
            ingemp.setText("Ingresados: " + String.valueOf(ingempcont));
            actemp.setText("Actualizados: " + String.valueOf(actempcont));
            discuen.setText("En dispositivo: " + String.valueOf(discuencont));
            ingcuen.setText("Ingresados: " + String.valueOf(ingcuencont));
            actcuen.setText("Actualizados: " + String.valueOf(actcuencont));
            distico.setText("En dispositivo: " + String.valueOf(disticocont));
            ingtico.setText("Ingresados: " + String.valueOf(ingticocont));
            actico.setText("Actualizados: " + String.valueOf(acticocont));
            discob.setText("En dispositivo: " + String.valueOf(discobcont));
            ingcob.setText("Ingresados: " + String.valueOf(ingcobcont));
            actcob.setText("Actualizados: " + String.valueOf(actcobcont));
            discli.setText("En dispositivo: " + String.valueOf(disclicont));
            ingcli.setText("Ingresados: " + String.valueOf(ingclicont));
            actcli.setText("Actualizados: " + String.valueOf(actclicont));
            distinot.setText("En dispositivo: " + String.valueOf(distinotcont));
            ingtinot.setText("Ingresados: " + String.valueOf(ingtinotcont));
            actinot.setText("Actualizados: " + String.valueOf(actinotcont));
            disban.setText("En dispositivo: " + String.valueOf(disbancont));
            ingban.setText("Ingresados: " + String.valueOf(ingbancont));
            actban.setText("Actualizados: " + String.valueOf(actbancont));
            distitar.setText("En dispositivo: " + String.valueOf(distitarcont));
            ingtitar.setText("Ingresados: " + String.valueOf(ingtitarcont));
            actitar.setText("Actualizados: " + String.valueOf(actitarcont));
            disrec.setText("En dispositivo: " + String.valueOf(disreccont));
            ingrec.setText("Ingresados: " + String.valueOf(ingreccont));
            actrec.setText("Actualizados: " + String.valueOf(actreccont));
            // mensaje is the success text, the SQLException message or the no-connection text,
            // depending on how doInBackground ended.
            error.setText(mensaje);
            error.setVisibility(View.VISIBLE);
            // The same text is also shown as a long toast, so the user sees it even if the status
            // line is off screen.
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // ConexionBD is called first and its return value is dropped. The branch below depends
            // on CONEX afterwards, and only CONEX equal to 1 goes on to open the local database.
            Main.ConexionBD();

            if (Main.CONEX == 1) {

                // The local database is opened only on the connected path. It is closed after the
                // try block, whether the block completes or ends in a SQLException.
                AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                SQLiteDatabase bd = admin.getWritableDatabase();

                try {
                    // One Statement serves every server query. Under JDBC each executeQuery closes
                    // the Statement's previous ResultSet, so each section has to finish reading
                    // its rows before the next section queries, which the strictly sequential
                    // sections ensure.
                    Statement st = Main.ConexionBD().createStatement();
                    // Reset at the start of each run. The FACTURACOBRAR, CLIENTES and NUMERORECIBO
                    // sections add to it, and the audit insert at the end sends it.
                    auditoria_obs="";

                    //Correos destinatarios
                    email = true;
                    // Reset before the first counted section; the recipients block itself does not
                    // use it.
                    disconteo = 0;
                    // email was set to true just before this, so this block runs on every
                    // connected run whatever the checkboxes say.
                    if (email == true) {
                        ContentValues registro = new ContentValues();
                        // Server addresses come back with trailing blanks removed.
                        Consulta = "SELECT RTRIM(EMAIL)  AS EMAIL FROM CORREOSDESTINATARIOS";
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        while (ResultSet1.next()) {
                            String correo = ResultSet1.getString("EMAIL");
                            // The local lookup trims the stored value as well, so an address saved
                            // with trailing blanks still counts as present. An address already on
                            // the device is left as is; this block never updates or deletes rows
                            // and feeds no counter or label.
                            Cursor fila3 = bd.rawQuery("SELECT EMAIL FROM CORREOSDESTINATARIOS WHERE RTRIM(EMAIL) = ?", new String[]{String.valueOf(correo)});
                            if (!fila3.moveToFirst()) {
                                // Clearing keeps the row to the single EMAIL column before each
                                // insert.
                                registro.clear();
                                registro.put("EMAIL", correo);
                                bd.insert("CORREOSDESTINATARIOS", null, registro);
                            }
                            fila3.close();
                        }
                    }

                    //Moneda
                    if (moneda) {
                        // MONEDA follows the incremental pattern that most later sections repeat:
                        // count the local rows, take the newest local FECGRA, ask the server only
                        // for later rows, then update or insert each one by its code and count
                        // which happened.
                        ContentValues registro = new ContentValues();
                        // Counted before any download, so dismocont shows what the device held
                        // before this run, not after it.
                        Cursor fila = bd.rawQuery("select COUNT(CODMONEDA) from MONEDA", null);
                        if (fila.moveToFirst()) {
                            disconteo = fila.getInt(0);
                        }
                        dismocont = disconteo;
                        // An aggregate query returns one row even for an empty table, so
                        // moveToFirst succeeds. max yields NULL when MONEDA is empty, and that
                        // NULL selects the full download in the else branch.
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from MONEDA", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                // The three loops split the stored FECGRA text at its separators.
                                // The text before the first '-' goes to ano, the text up to the
                                // next '-' goes to mes, and the text up to the first blank after
                                // that goes to dia. For text shaped AAAA-MM-DD hh:mm:ss this gives
                                // ano AAAA, mes MM, dia DD and hora hh:mm:ss. When a separator is
                                // missing, that piece and pos keep the values an earlier split
                                // left.
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                // Starts just after the first '-', because the previous loop left
                                // pos there.
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                // Looks for the blank that separates the date from the time of
                                // day.
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                // hora takes everything after the blank, so any fractional seconds
                                // stay in it and are sent to the server as part of the time.
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                // la fecha se envía al servidor como año-día-mes hora
                                Consulta = "SELECT * FROM MONEDA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM MONEDA";
                            }
                        }
                        // Runs the query built above. With no local rows it returns every server
                        // row; otherwise only rows whose FECGRA compares greater than the rebuilt
                        // text.
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        // registro is reused across rows. Each row puts the same nine keys, so
                        // every value, null ones included, is replaced and nothing carries over
                        // from the previous row.
                        while (ResultSet1.next()) {
                            registro.put("CODMONEDA", ResultSet1.getString("CODMONEDA"));
                            registro.put("CODUSUARIO", ResultSet1.getString("CODUSUARIO"));
                            registro.put("CODEMPRESA", ResultSet1.getString("CODEMPRESA"));
                            registro.put("NUMMONEDA", ResultSet1.getString("NUMMONEDA"));
                            registro.put("DESMONEDA", ResultSet1.getString("DESMONEDA"));
                            registro.put("SIMBOLO", ResultSet1.getString("SIMBOLO"));
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));
                            registro.put("PRIORIDAD", ResultSet1.getString("PRIORIDAD"));
                            registro.put("DECIMALES", ResultSet1.getString("DECIMALES"));
                            // The local lookup by CODMONEDA chooses between update and insert. For
                            // example, three returned rows of which one code is already on the
                            // device give actmocont 1 and ingmocont 2.
                            Cursor fila3 = bd.rawQuery("select * from MONEDA where CODMONEDA=?", new String[]{ResultSet1.getString("CODMONEDA")});
                            if (fila3.moveToFirst()) {
                                bd.update("MONEDA", registro, "CODMONEDA=?", new String[]{ResultSet1.getString("CODMONEDA")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("MONEDA", null, registro);
                                ingconteo = ingconteo + 1;
                            }
                            fila3.close();

                            // One update per row. ingmocont and actmocont are only assigned after
                            // the loop, so these updates redraw the MONEDA labels with the values
                            // they held before this section finished.
                            publishProgress();
                        }
                        // Section totals are copied only once the whole result has been read.
                        ingmocont = ingconteo;
                        actmocont = actconteo;
                        // The count and max cursors are closed only here, after a complete
                        // download.
                        fila.close();
                        fila2.close();
                        // A final update now shows MONEDA's totals, which were just copied.
                        publishProgress();
                    }

                    //Empresa
                    disconteo=0;
                    // Same incremental pattern for EMPRESA, keyed on CODEMPRESA. This section
                    // never calls publishProgress, so its labels change at the next section's
                    // update or in onPostExecute.
                    if (empresa) {
                        ContentValues registro = new ContentValues();
                        Cursor fila = bd.rawQuery("select COUNT(CODEMPRESA) from EMPRESA", null);
                        if (fila.moveToFirst()) {
                            disconteo = fila.getInt(0);
                        }
                        disempcont = disconteo;
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from EMPRESA", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                // Same date split as in MONEDA, this time over EMPRESA's newest
                                // FECGRA.
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                Consulta = "SELECT * FROM EMPRESA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM EMPRESA";
                            }
                        }
                        // With no local EMPRESA rows this downloads the full server table.
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (ResultSet1.next()) {
                            // Sixteen server columns are copied under their own names; as before,
                            // each row overwrites every key of the reused registro.
                            registro.put("CODEMPRESA", ResultSet1.getString("CODEMPRESA"));
                            registro.put("USUGRA", ResultSet1.getString("USUGRA"));
                            registro.put("NOMFANTASIA", ResultSet1.getString("NOMFANTASIA"));
                            registro.put("NOMCONTRIBUYENTE", ResultSet1.getString("NOMCONTRIBUYENTE"));
                            registro.put("RUCCONTRIBUYENTE", ResultSet1.getString("RUCCONTRIBUYENTE"));
                            registro.put("DESEMPRESA", ResultSet1.getString("DESEMPRESA"));
                            registro.put("DIRECCION", ResultSet1.getString("DIRECCION"));
                            registro.put("TELEFONO", ResultSet1.getString("TELEFONO"));
                            registro.put("EMAIL", ResultSet1.getString("EMAIL"));
                            registro.put("NUMREGPATRONAL", ResultSet1.getString("NUMREGPATRONAL"));
                            registro.put("RETENTOR", ResultSet1.getString("RETENTOR"));
                            registro.put("NOMREPRESENTANTE", ResultSet1.getString("NOMREPRESENTANTE"));
                            registro.put("RUCREPRESENTANTE", ResultSet1.getString("RUCREPRESENTANTE"));
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));
                            registro.put("LOCALIDAD", ResultSet1.getString("LOCALIDAD"));
                            registro.put("NUMREGISTRO", ResultSet1.getString("NUMREGISTRO"));
                            // Update when the code exists locally, otherwise insert. The running
                            // counts move into ingempcont and actempcont only after the loop.
                            Cursor fila3 = bd.rawQuery("select * from EMPRESA where CODEMPRESA=?", new String[]{ResultSet1.getString("CODEMPRESA")});
                            if (fila3.moveToFirst()) {
                                bd.update("EMPRESA", registro, "CODEMPRESA=?", new String[]{ResultSet1.getString("CODEMPRESA")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("EMPRESA", null, registro);
                                ingconteo = ingconteo + 1;
                            }
                            fila3.close();
                        }
                        ingempcont = ingconteo;
                        actempcont = actconteo;
                        fila.close();
                        fila2.close();
                    }

                    //Cuentas por cobrar
                    disconteo=0;
                    // FACTURACOBRAR is refreshed in full, and each returned row feeds both a
                    // VENTAS header and a FACTURACOBRAR installment.
                    if (cuentas) {
                        ContentValues registro = new ContentValues();
                        // registro holds the VENTAS header columns and registro2 the installment
                        // columns; each is reused across rows with the same keys every time.
                        ContentValues registro2 = new ContentValues();
                        // Counts installment rows, not sales, so a sale with three installments
                        // adds three to discuencont.
                        Cursor fila = bd.rawQuery("select COUNT(CODVENTA) from FACTURACOBRAR", null);
                        if (fila.moveToFirst()) {
                            disconteo = fila.getInt(0);
                        }
                        discuencont = disconteo;
                        // The newest FECGRA is still read and split, but both branches assign the
                        // same query text, so the server returns every open installment either
                        // way.
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from FACTURACOBRAR", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                // TOTAL is worked out on the server as TOTALEXENTA plus
                                // TOTALGRAVADA plus TOTALIVA minus TOTALDESCUENTO, cast to two
                                // decimals: 100 + 200 + 20 - 10 gives 310.00. Only installments
                                // with SALDOCUOTA above zero come back, only for sales whose
                                // CODCLIENTE joins a CLIENTES row, ordered by client.
                                Consulta = "SELECT V.CODVENTA, V.NUMVENTA, V.CODCLIENTE, V.CODMONEDA, cast((V.TOTALEXENTA + V.TOTALGRAVADA + V.TOTALIVA) - V.TOTALDESCUENTO as decimal(18,2)) AS TOTAL, FC.CODNUMEROCUOTA, cast(FC.IMPORTECUOTA as decimal(18,2)) AS IMPORTECUOTA, cast(FC.SALDOCUOTA as decimal(18,2)) AS SALDOCUOTA, FC.FECHAVCTO, V.FECGRA FROM FACTURACOBRAR FC INNER JOIN VENTAS V ON V.CODVENTA = FC.CODVENTA INNER JOIN CLIENTES C ON C.CODCLIENTE = V.CODCLIENTE WHERE FC.SALDOCUOTA > 0 ORDER BY V.CODCLIENTE";
                            } else {
                                Consulta = "SELECT V.CODVENTA, V.NUMVENTA, V.CODCLIENTE, V.CODMONEDA, cast((V.TOTALEXENTA + V.TOTALGRAVADA + V.TOTALIVA) - V.TOTALDESCUENTO as decimal(18,2)) AS TOTAL, FC.CODNUMEROCUOTA, cast(FC.IMPORTECUOTA as decimal(18,2)) AS IMPORTECUOTA, cast(FC.SALDOCUOTA as decimal(18,2)) AS SALDOCUOTA, FC.FECHAVCTO, V.FECGRA FROM FACTURACOBRAR FC INNER JOIN VENTAS V ON V.CODVENTA = FC.CODVENTA INNER JOIN CLIENTES C ON C.CODCLIENTE = V.CODCLIENTE WHERE FC.SALDOCUOTA > 0 ORDER BY V.CODCLIENTE";
                            }
                        }
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        // Every local installment is deleted here, before the download loop. After
                        // a full pass the table holds exactly the installments the server returns
                        // with SALDOCUOTA > 0, so an installment paid off on the server drops off
                        // the device. The delete runs after the count and max(FECGRA) reads above,
                        // so "En dispositivo" shows the count from before the wipe. It also runs
                        // after executeQuery, so if the query throws, the old rows stay. A
                        // transaction wraps the delete and the loop: if reading the result set
                        // fails partway through, the catch below rolls it back and the old rows
                        // stay.
                        bd.beginTransaction();
                        bd.delete("FACTURACOBRAR", null, null);
                        while (ResultSet1.next()) {
                            registro.put("CODVENTA", ResultSet1.getString("CODVENTA"));
                            registro.put("NUMVENTA", ResultSet1.getString("NUMVENTA"));
                            registro.put("CODCLIENTE", ResultSet1.getString("CODCLIENTE"));
                            registro.put("CODMONEDA", ResultSet1.getString("CODMONEDA"));
                            registro.put("TOTAL", ResultSet1.getString("TOTAL"));
                            // The VENTAS header's FECGRA and the installment's FECGRA both take
                            // the sale's FECGRA, not a date of the installment itself.
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));

                            registro2.put("CODNUMEROCUOTA", ResultSet1.getString("CODNUMEROCUOTA"));
                            registro2.put("CODVENTA", ResultSet1.getString("CODVENTA"));
                            registro2.put("IMPORTECUOTA", ResultSet1.getString("IMPORTECUOTA"));
                            registro2.put("SALDOCUOTA", ResultSet1.getString("SALDOCUOTA"));
                            registro2.put("FECHAVCTO", ResultSet1.getString("FECHAVCTO"));
                            // Because of this, max(FECGRA) on FACTURACOBRAR is the newest sale
                            // date among the open installments, and the CLIENTES section reads
                            // that value.
                            registro2.put("FECGRA", ResultSet1.getString("FECGRA"));

                            // VENTAS is keyed by CODVENTA and its writes are not counted. A sale
                            // with three open installments reaches this point three times: the
                            // first row inserts the header when it is absent, and the next two
                            // update it with the same values.
                            Cursor fila3 = bd.rawQuery("select * from VENTAS where CODVENTA=?", new String[]{ResultSet1.getString("CODVENTA")});
                            if (fila3.moveToFirst()) {
                                bd.update("VENTAS", registro, "CODVENTA=?", new String[]{ResultSet1.getString("CODVENTA")});
                            } else {
                                bd.insert("VENTAS", null, registro);
                            }
                            fila3.close();
                            // Installments are keyed by the pair (CODVENTA, CODNUMEROCUOTA) and go
                            // through bd, like VENTAS above, inside bd's transaction.
                            Cursor fila4 = bd.rawQuery("select * from FACTURACOBRAR where CODVENTA=? AND CODNUMEROCUOTA =?", new String[]{ResultSet1.getString("CODVENTA"), ResultSet1.getString("CODNUMEROCUOTA")});
                            // The table was emptied before the loop, so a match here happens only
                            // when the same (CODVENTA, CODNUMEROCUOTA) pair comes back twice in
                            // this result. Otherwise every row is an insert and actcuencont stays
                            // 0.
                            if (fila4.moveToFirst()) {
                                bd.update("FACTURACOBRAR", registro2, "CODVENTA = ? AND CODNUMEROCUOTA = ?", new String[]{ResultSet1.getString("CODVENTA"), ResultSet1.getString("CODNUMEROCUOTA")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("FACTURACOBRAR", null, registro2);
                                ingconteo = ingconteo + 1;
                            }
                            fila4.close();

                            // Overwritten on every row, so it ends up holding the final insert
                            // count. With no rows it stays empty, and later sections append to an
                            // empty string.
                            auditoria_obs = "Cuentas(Pendientes): "+String.valueOf(ingconteo)+" ";
                            // Copied inside the loop, unlike MONEDA, so each publishProgress shows
                            // the running totals while the download is still going.
                            ingcuencont = ingconteo;
                            actcuencont = actconteo;
                            publishProgress();
                        }
                        // Marking success before endTransaction commits the delete and every
                        // insert and update as one unit.
                        bd.setTransactionSuccessful();
                        bd.endTransaction();
                        // Only reached when the whole loop finished; after a SQLException these
                        // two cursors are not closed here.
                        fila.close();
                        fila2.close();
                    }

                    //Tipo Comprobantes
                    disconteo=0;
                    // TIPOCOMPROBANTE is emptied on every run that has comprobantes set; with the
                    // flag off the table keeps its rows. With it on, the count below is always 0
                    // and max(FECGRA) is NULL, so the else branch downloads the full list.
                    if (comprobantes) {
                        bd.delete("TIPOCOMPROBANTE", null, null);
                        ContentValues registro = new ContentValues();
                        Cursor fila = bd.rawQuery("select COUNT(CODCOMPROBANTE) from TIPOCOMPROBANTE", null);
                        if (fila.moveToFirst()) {
                            disconteo = fila.getInt(0);
                        }
                        disticocont = disconteo;
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from TIPOCOMPROBANTE", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                Consulta = "SELECT * FROM TIPOCOMPROBANTE WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOCOMPROBANTE";
                            }
                        }
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (ResultSet1.next()) {
                            registro.put("CODCOMPROBANTE", ResultSet1.getString("CODCOMPROBANTE"));
                            registro.put("CODUSUARIO", ResultSet1.getString("CODUSUARIO"));
                            registro.put("CODEMPRESA", ResultSet1.getString("CODEMPRESA"));
                            registro.put("NUMTIPOCOMPRO", ResultSet1.getString("NUMTIPOCOMPRO"));
                            registro.put("DESCOMPROBANTE", ResultSet1.getString("DESCOMPROBANTE"));
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));
                            // The table was emptied at the start of this section, so a match
                            // happens only for a CODCOMPROBANTE repeated within this result, and
                            // otherwise each row counts as inserted.
                            Cursor fila3 = bd.rawQuery("select * from TIPOCOMPROBANTE where CODCOMPROBANTE=?", new String[]{ResultSet1.getString("CODCOMPROBANTE")});
                            if (fila3.moveToFirst()) {
                                bd.update("TIPOCOMPROBANTE", registro, "CODCOMPROBANTE=?", new String[]{ResultSet1.getString("CODCOMPROBANTE")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("TIPOCOMPROBANTE", null, registro);
                                ingconteo = ingconteo + 1;
                            }
                            fila3.close();
                        }
                        ingticocont = ingconteo;
                        acticocont = actconteo;
                        fila.close();
                        fila2.close();
                        // One update after the loop, with this section's totals already copied.
                        publishProgress();
                    }

                    //Cobrador
                    disconteo=0;
                    // Incremental pattern keyed on CODCOBRADOR. This section runs before
                    // NUMERORECIBO, so when both flags are on, TraerCobrador there looks up
                    // collectors already refreshed in this run.
                    if (cobradores) {
                        ContentValues registro = new ContentValues();
                        Cursor fila = bd.rawQuery("select COUNT(CODCOBRADOR) from COBRADOR", null);
                        if (fila.moveToFirst()) {
                            disconteo = fila.getInt(0);
                        }
                        discobcont = disconteo;
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from COBRADOR", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                // Same date split as in MONEDA, over COBRADOR's newest FECGRA.
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                // RTRIM on NUMCOBRADOR and DESCOBRADOR stores them without
                                // trailing blanks. TraerCobrador compares NUMCOBRADOR by plain
                                // equality, so it matches against this trimmed form.
                                Consulta = "SELECT CODCOBRADOR, CODUSUARIO, CODEMPRESA, RTRIM(NUMCOBRADOR) AS NUMCOBRADOR, USUARIO, RTRIM(DESCOBRADOR) AS DESCOBRADOR, FECGRA FROM COBRADOR WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT CODCOBRADOR, CODUSUARIO, CODEMPRESA, RTRIM(NUMCOBRADOR) AS NUMCOBRADOR, USUARIO, RTRIM(DESCOBRADOR) AS DESCOBRADOR, FECGRA FROM COBRADOR";
                            }
                        }
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (ResultSet1.next()) {
                            registro.put("CODCOBRADOR", ResultSet1.getString("CODCOBRADOR"));
                            registro.put("CODUSUARIO", ResultSet1.getString("CODUSUARIO"));
                            registro.put("CODEMPRESA", ResultSet1.getString("CODEMPRESA"));
                            registro.put("NUMCOBRADOR", ResultSet1.getString("NUMCOBRADOR"));
                            registro.put("USUARIO", ResultSet1.getString("USUARIO"));
                            registro.put("DESCOBRADOR", ResultSet1.getString("DESCOBRADOR"));
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));
                            // Update when the collector code exists, otherwise insert, and count
                            // each outcome.
                            Cursor fila3 = bd.rawQuery("select * from COBRADOR where CODCOBRADOR=?", new String[]{ResultSet1.getString("CODCOBRADOR")});
                            if (fila3.moveToFirst()) {
                                bd.update("COBRADOR", registro, "CODCOBRADOR=?", new String[]{ResultSet1.getString("CODCOBRADOR")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("COBRADOR", null, registro);
                                ingconteo = ingconteo + 1;
                            }
                            fila3.close();
                        }
                        ingcobcont = ingconteo;
                        actcobcont = actconteo;
                        fila.close();
                        fila2.close();
                        publishProgress();
                    }

                    //Clientes
                    disconteo=0;
                    disconteo=0;
                    // CLIENTES is limited to clients with at least one open installment on the
                    // server. The table is not emptied first, so clients that no longer owe stay
                    // on the device with their last downloaded data.
                    if (clientes) {
                        ContentValues registro = new ContentValues();
                        Cursor fila = bd.rawQuery("select COUNT(CODCLIENTE) from CLIENTES", null);
                        if (fila.moveToFirst()) {
                            disconteo = fila.getInt(0);
                        }
                        disclicont = disconteo;
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from FACTURACOBRAR", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                Consulta = "SELECT * FROM CLIENTES WHERE CODCLIENTE IN (SELECT DISTINCT(C.CODCLIENTE) FROM FACTURACOBRAR FC \n" +
                                        "INNER JOIN VENTAS V ON FC.CODVENTA = V.CODVENTA\n" +
                                        "INNER JOIN CLIENTES C ON V.CODCLIENTE = C.CODCLIENTE\n" +
                                        "WHERE  FC.SALDOCUOTA > 0) /*AND V.FECGRA > '" + ano + "-" + dia + "-" + mes + " " + hora + "'*/";
                            } else {
                                Consulta = "SELECT * FROM CLIENTES WHERE CODCLIENTE IN (SELECT DISTINCT(C.CODCLIENTE) FROM FACTURACOBRAR FC \n" +
                                        "INNER JOIN VENTAS V ON FC.CODVENTA = V.CODVENTA\n" +
                                        "INNER JOIN CLIENTES C ON V.CODCLIENTE = C.CODCLIENTE\n" +
                                        "WHERE  FC.SALDOCUOTA > 0)";
                            }
                        }

                        // The query reads the server's own FACTURACOBRAR and VENTAS, so the client
                        // list does not depend on whether the device's installment section ran
                        // first.
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        // Every listed server column is copied under its own name. The key for the
                        // upsert is CODCLIENTE, so a client returned once is written once however
                        // many installments it has.
                        while (ResultSet1.next()) {
                            registro.put("CODCLIENTE", ResultSet1.getString("CODCLIENTE"));
                            registro.put("CODUSUARIO", ResultSet1.getString("CODUSUARIO"));
                            registro.put("CODEMPRESA", ResultSet1.getString("CODEMPRESA"));
                            registro.put("CODPLANCUENTA", ResultSet1.getString("CODPLANCUENTA"));
                            registro.put("CODZONA", ResultSet1.getString("CODZONA"));
                            registro.put("CODCOBRADOR", ResultSet1.getString("CODCOBRADOR"));
                            registro.put("CODVENDEDOR", ResultSet1.getString("CODVENDEDOR"));
                            registro.put("CODTIPOCLIENTE", ResultSet1.getString("CODTIPOCLIENTE"));
                            registro.put("NUMCLIENTE", ResultSet1.getString("NUMCLIENTE"));
                            registro.put("NOMBRE", ResultSet1.getString("NOMBRE"));
                            registro.put("APELLIDO", ResultSet1.getString("APELLIDO"));
                            registro.put("NUMCEDULA", ResultSet1.getString("NUMCEDULA"));
                            registro.put("RUC", ResultSet1.getString("RUC"));
                            registro.put("DIRECCION", ResultSet1.getString("DIRECCION"));
                            registro.put("TELEFONO", ResultSet1.getString("TELEFONO"));
                            registro.put("CELULAR", ResultSet1.getString("CELULAR"));
                            registro.put("FAX", ResultSet1.getString("FAX"));
                            registro.put("EMAIL", ResultSet1.getString("EMAIL"));
                            registro.put("WEB", ResultSet1.getString("WEB"));
                            registro.put("LIMCREDITO", ResultSet1.getString("LIMCREDITO"));
                            registro.put("FECHAINGRESO", ResultSet1.getString("FECHAINGRESO"));
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));
                            registro.put("PORCENTAJE", ResultSet1.getString("PORCENTAJE"));
                            registro.put("OBSERVACION", ResultSet1.getString("OBSERVACION"));
                            registro.put("DIASVENCIMIENTO", ResultSet1.getString("DIASVENCIMIENTO"));
                            registro.put("CONDICIONVENTA", ResultSet1.getString("CONDICIONVENTA"));
                            registro.put("DIRENVIO", ResultSet1.getString("DIRENVIO"));
                            registro.put("CLIENTEEXENTO", ResultSet1.getString("CLIENTEEXENTO"));
                            registro.put("CODIGOCOMISION", ResultSet1.getString("CODIGOCOMISION"));
                            registro.put("NUMEROTOL", ResultSet1.getString("NUMEROTOL"));
                            registro.put("CODSUCURSAL", ResultSet1.getString("CODSUCURSAL"));
                            registro.put("CODEJECUTIVOCTA", ResultSet1.getString("CODEJECUTIVOCTA"));
                            registro.put("CODCIRCUITO", ResultSet1.getString("CODCIRCUITO"));
                            registro.put("CODLISTA", ResultSet1.getString("CODLISTA"));
                            registro.put("ESTADOCLIENTE", ResultSet1.getString("ESTADOCLIENTE"));
                            registro.put("CODCIUDAD", ResultSet1.getString("CODCIUDAD"));
                            registro.put("BARRIO", ResultSet1.getString("BARRIO"));
                            registro.put("CODCHOFER", ResultSet1.getString("CODCHOFER"));
                            registro.put("CODRUTA", ResultSet1.getString("CODRUTA"));
                            registro.put("CODRUBROCLIENTE", ResultSet1.getString("CODRUBROCLIENTE"));
                            registro.put("TIPOCLIENTE", ResultSet1.getString("TIPOCLIENTE"));
                            registro.put("MAYORISTA", ResultSet1.getString("MAYORISTA"));
                            registro.put("PUNTOCOBRANZA", ResultSet1.getString("PUNTOCOBRANZA"));
                            registro.put("GPS_LATITUD", ResultSet1.getString("GPS_LATITUD"));
                            registro.put("GPS_LONGITUD", ResultSet1.getString("GPS_LONGITUD"));
                            registro.put("FECGRACENSO", ResultSet1.getString("FECGRACENSO"));
                            // Update when the client exists, otherwise insert.
                            Cursor fila3 = bd.rawQuery("select * from CLIENTES where CODCLIENTE=?", new String[]{ResultSet1.getString("CODCLIENTE")});
                            if (fila3.moveToFirst()) {
                                bd.update("CLIENTES", registro, "CODCLIENTE=?", new String[]{ResultSet1.getString("CODCLIENTE")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("CLIENTES", null, registro);
                                ingconteo = ingconteo + 1;
                            }
                            fila3.close();

                            // Counters are copied on every row, so the labels follow the running
                            // totals.
                            ingclicont = ingconteo;
                            actclicont = actconteo;
                            publishProgress();
                        }

                        // Appends to the FACTURACOBRAR text. With both sections on, three inserted
                        // installments and two inserted clients give "Cuentas(Pendientes): 3 ;
                        // Clientes: 2 ".
                        auditoria_obs = auditoria_obs +"; Clientes: "+String.valueOf(ingconteo)+" ";
                        fila.close();
                        fila2.close();
                    }

                    //Tipo Cliente
                    disconteo=0;
                    // Incremental pattern keyed on CODTIPOCLIENTE, copying nine columns per row.
                    if (tipos_cliente) {
                        ContentValues registro = new ContentValues();
                        Cursor fila = bd.rawQuery("select COUNT(CODTIPOCLIENTE) from TIPOCLIENTE", null);
                        if (fila.moveToFirst()) {
                            disconteo = fila.getInt(0);
                        }
                        disticlicont = disconteo;
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from TIPOCLIENTE", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                // Same date split as in MONEDA, over TIPOCLIENTE's newest FECGRA.
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                Consulta = "SELECT * FROM TIPOCLIENTE WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOCLIENTE";
                            }
                        }
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (ResultSet1.next()) {
                            registro.put("CODTIPOCLIENTE", ResultSet1.getString("CODTIPOCLIENTE"));
                            registro.put("CODUSUARIO", ResultSet1.getString("CODUSUARIO"));
                            registro.put("CODEMPRESA", ResultSet1.getString("CODEMPRESA"));
                            registro.put("NUMTIPOCLIENTE", ResultSet1.getString("NUMTIPOCLIENTE"));
                            registro.put("DESTIPOCLIENTE", ResultSet1.getString("DESTIPOCLIENTE"));
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));
                            registro.put("RUC", ResultSet1.getString("RUC"));
                            registro.put("DIRECCION", ResultSet1.getString("DIRECCION"));
                            registro.put("TELEFONO", ResultSet1.getString("TELEFONO"));

                            // Update when the type code exists locally, otherwise insert.
                            Cursor fila3 = bd.rawQuery("select * from TIPOCLIENTE where CODTIPOCLIENTE=?", new String[]{ResultSet1.getString("CODTIPOCLIENTE")});
                            if (fila3.moveToFirst()) {
                                bd.update("TIPOCLIENTE", registro, "CODTIPOCLIENTE=?", new String[]{ResultSet1.getString("CODTIPOCLIENTE")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("TIPOCLIENTE", null, registro);
                                ingconteo = ingconteo + 1;
                            }
                            fila3.close();
                        }
                        ingticlicont = ingconteo;
                        acticlicont = actconteo;
                        fila.close();
                        fila2.close();
                        // Published once after the loop with the section totals set.
                        publishProgress();
                    }

                    //Tipo notificacion
                    disconteo=0;
                    // Incremental pattern keyed on CODTIPONOTIFICACION, copying six columns per
                    // row.
                    if (tipos_notificacion) {
                        ContentValues registro = new ContentValues();
                        Cursor fila = bd.rawQuery("select COUNT(CODTIPONOTIFICACION) from TIPONOTIFICACION", null);
                        if (fila.moveToFirst()) {
                            disconteo = fila.getInt(0);
                        }
                        distinotcont = disconteo;
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from TIPONOTIFICACION", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                // Same date split as in MONEDA, over TIPONOTIFICACION's newest
                                // FECGRA.
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                Consulta = "SELECT * FROM TIPONOTIFICACION WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPONOTIFICACION";
                            }
                        }
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (ResultSet1.next()) {
                            registro.put("CODTIPONOTIFICACION", ResultSet1.getString("CODTIPONOTIFICACION"));
                            registro.put("CODUSUARIO", ResultSet1.getString("CODUSUARIO"));
                            registro.put("CODEMPRESA", ResultSet1.getString("CODEMPRESA"));
                            registro.put("NUMTIPONOTIFICACION", ResultSet1.getString("NUMTIPONOTIFICACION"));
                            registro.put("DESTIPONOTIFICACION", ResultSet1.getString("DESTIPONOTIFICACION"));
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));
                            // Update when the code exists locally, otherwise insert; the totals
                            // move into the tinot counters after the loop.
                            Cursor fila3 = bd.rawQuery("select * from TIPONOTIFICACION where CODTIPONOTIFICACION=?", new String[]{ResultSet1.getString("CODTIPONOTIFICACION")});
                            if (fila3.moveToFirst()) {
                                bd.update("TIPONOTIFICACION", registro, "CODTIPONOTIFICACION=?", new String[]{ResultSet1.getString("CODTIPONOTIFICACION")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("TIPONOTIFICACION", null, registro);
                                ingconteo = ingconteo + 1;
                            }
                            fila3.close();
                        }
                        ingtinotcont = ingconteo;
                        actinotcont = actconteo;
                        fila.close();
                        fila2.close();
                        publishProgress();
                    }

                    //Bancos
                    disconteo=0;
                    // Incremental pattern keyed on CODBANCO, copying ten columns per row.
                    if (bancos) {
                        ContentValues registro = new ContentValues();
                        Cursor fila = bd.rawQuery("select COUNT(CODBANCO) from BANCO", null);
                        if (fila.moveToFirst()) {
                            disconteo = fila.getInt(0);
                        }
                        disbancont = disconteo;
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from BANCO", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                // Same date split as in MONEDA, over BANCO's newest FECGRA.
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                Consulta = "SELECT * FROM BANCO WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM BANCO";
                            }
                        }
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (ResultSet1.next()) {
                            registro.put("CODBANCO", ResultSet1.getString("CODBANCO"));
                            registro.put("CODUSUARIO", ResultSet1.getString("CODUSUARIO"));
                            registro.put("CODEMPRESA", ResultSet1.getString("CODEMPRESA"));
                            registro.put("NUMBANCO", ResultSet1.getString("NUMBANCO"));
                            registro.put("DESBANCO", ResultSet1.getString("DESBANCO"));
                            registro.put("DIRECCION", ResultSet1.getString("DIRECCION"));
                            registro.put("TELEFONO", ResultSet1.getString("TELEFONO"));
                            registro.put("WEB", ResultSet1.getString("WEB"));
                            registro.put("EMAIL", ResultSet1.getString("EMAIL"));
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));

                            // Update when the bank code exists locally, otherwise insert.
                            Cursor fila3 = bd.rawQuery("select * from BANCO where CODBANCO=?", new String[]{ResultSet1.getString("CODBANCO")});
                            if (fila3.moveToFirst()) {
                                bd.update("BANCO", registro, "CODBANCO=?", new String[]{ResultSet1.getString("CODBANCO")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("BANCO", null, registro);
                                ingconteo = ingconteo + 1;
                            }
                            fila3.close();
                        }
                        ingbancont = ingconteo;
                        actbancont = actconteo;
                        fila.close();
                        fila2.close();
                        publishProgress();

                    }

                    //Tipo Tarjetas
                    disconteo=0;
                    // Incremental pattern keyed on CODTARJETA, copying six columns per row.
                    if (tarjetas) {
                        ContentValues registro = new ContentValues();
                        Cursor fila = bd.rawQuery("select COUNT(CODTARJETA) from TIPOTARJETA", null);
                        if (fila.moveToFirst()) {
                            disconteo = fila.getInt(0);
                        }
                        distitarcont = disconteo;
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from TIPOTARJETA", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                // Same date split as in MONEDA, over TIPOTARJETA's newest FECGRA.
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                Consulta = "SELECT * FROM TIPOTARJETA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOTARJETA";
                            }
                        }
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (ResultSet1.next()) {
                            registro.put("CODTARJETA", ResultSet1.getString("CODTARJETA"));
                            registro.put("CODUSUARIO", ResultSet1.getString("CODUSUARIO"));
                            registro.put("CODEMPRESA", ResultSet1.getString("CODEMPRESA"));
                            registro.put("NUMTIPOTARJE", ResultSet1.getString("NUMTIPOTARJE"));
                            registro.put("DESTARJETA", ResultSet1.getString("DESTARJETA"));
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));
                            // Update when the card code exists locally, otherwise insert.
                            Cursor fila3 = bd.rawQuery("select * from TIPOTARJETA where CODTARJETA=?", new String[]{ResultSet1.getString("CODTARJETA")});
                            if (fila3.moveToFirst()) {
                                bd.update("TIPOTARJETA", registro, "CODTARJETA=?", new String[]{ResultSet1.getString("CODTARJETA")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("TIPOTARJETA", null, registro);
                                ingconteo = ingconteo + 1;
                            }
                            fila3.close();
                        }
                        ingtitarcont = ingconteo;
                        actitarcont = actconteo;
                        fila.close();
                        fila2.close();
                        publishProgress();

                    }

                    //Forma de cobro
                    disconteo=0;
                    // Incremental pattern keyed on CODFORCOBRO; its totals go into disprocont,
                    // ingprocont and actprocont.
                    if (formadecobro) {
                        ContentValues registro = new ContentValues();
                        Cursor fila = bd.rawQuery("select COUNT(CODFORCOBRO) from TIPOFORMACOBRO", null);
                        if (fila.moveToFirst()) {
                            disconteo = fila.getInt(0);
                        }
                        disprocont = disconteo;
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from TIPOFORMACOBRO", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                // Same date split as in MONEDA, over TIPOFORMACOBRO's newest
                                // FECGRA.
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                // The server filter compares FECGRA against the rebuilt date
                                // string, as in the other incremental sections.
                                Consulta = "SELECT * FROM TIPOFORMACOBRO WHERE  FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOFORMACOBRO";
                            }
                        }
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (ResultSet1.next()) {
                            //Descarga de las formas de pago
                            registro.put("CODFORCOBRO", ResultSet1.getString("CODFORCOBRO"));
                            registro.put("CODUSUARIO", ResultSet1.getString("CODUSUARIO"));
                            registro.put("CODEMPRESA", ResultSet1.getString("CODEMPRESA"));
                            registro.put("NUMFORCOBRO", ResultSet1.getString("NUMFORCOBRO"));
                            registro.put("DESFORCOBRO", ResultSet1.getString("DESFORCOBRO"));
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));
                            // Update when the code exists locally, otherwise insert.
                            Cursor fila3 = bd.rawQuery("select * from TIPOFORMACOBRO where CODFORCOBRO =?", new String[]{ResultSet1.getString("CODFORCOBRO")});
                            if (fila3.moveToFirst()) {
                                bd.update("TIPOFORMACOBRO", registro, "CODFORCOBRO=?", new String[]{ResultSet1.getString("CODFORCOBRO")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("TIPOFORMACOBRO", null, registro);
                                ingconteo = ingconteo + 1;
                            }
                            fila3.close();
                        }
                        ingprocont = ingconteo;
                        actprocont = actconteo;
                        fila.close();
                        fila2.close();
                        publishProgress();
                    }

                    //Numero Recibo
                    disconteo=0;
                    // Receipt ranges are fetched only for the collector configured on the device.
                    // TraerCobrador returns that collector's local CODCOBRADOR and also sets
                    // numcobrador, which the audit insert reads later.
                    if (rangos) {
                        codcobrador = TraerCobrador();
                        ContentValues registro = new ContentValues();
                        Cursor fila = bd.rawQuery("select COUNT(CODCOBRADOR) from NUMERORECIBO", null);
                        // The count query yields a single row, so this loop body runs once and
                        // leaves the count in disconteo.
                        while (fila.moveToNext()) {
                            disconteo = fila.getInt(0);
                        }
                        disreccont = disconteo;
                        // An empty NUMERORECIBO gives a NULL max and selects the full query in the
                        // else branch.
                        Cursor fila2 = bd.rawQuery("select max(FECGRA) as ultimo from NUMERORECIBO", null);
                        if (fila2.moveToFirst()) {
                            if (fila2.getString(0) != null) {
                                for (int i = 0; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        ano = fila2.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == '-') {
                                        mes = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < fila2.getString(0).length(); i++) {
                                    if (fila2.getString(0).charAt(i) == ' ') {
                                        dia = fila2.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = fila2.getString(0).substring(pos, fila2.getString(0).length());
                                // Incremental form: this collector's NUMERORECIBO rows whose
                                // voucher type has DESCOMPROBANTE RECIBO or NUMTIPOCOMPRO REC and
                                // whose FECGRA is later than the newest local one. codcobrador is
                                // placed in the text without quotes, as a number.
                                Consulta = "\n SELECT nr.CODCOBRADOR, nr.CODCOMPROBANTE, nr.RANGO1, nr.RANGO2, /*(select top 1 FECGRA from COBRANZAS where CODCOBRADOR = "+codcobrador+" order by FECGRA desc)*/nr.FECGRA as FECGRA \n" +
                                        ", /*isnull((select top 1 cast(numcomprobante as numeric) from COBRANZAS \n" +
                                        "where CODCOBRADOR = "+codcobrador+" and cast(NUMCOMPROBANTE as numeric) between nr.RANGO1 and nr.RANGO2 \n" +
                                        "and GPS_LATITUD is not null \n" +
                                        "order by CAST(NUMCOMPROBANTE as numeric) desc), nr.ULTIMO)*/nr.ULTIMO as ULTIMO \n" +
                                        "FROM NUMERORECIBO nr \n" +
                                        "JOIN TIPOCOMPROBANTE tc on nr.CODCOMPROBANTE = tc.CODCOMPROBANTE \n" +
                                        "WHERE nr.CODCOBRADOR = "+codcobrador+" \n" +
                                        "AND (tc.DESCOMPROBANTE = 'RECIBO' OR tc.NUMTIPOCOMPRO = 'REC') AND nr.FECGRA> '"+ano+"-"+dia+"-"+mes+" "+hora+"'\n" +
                                        "ORDER BY nr.CODCOBRADOR  ";
                            } else {
                                // codcobrador is read again through TraerCobrador before the full
                                // query is built.
                                codcobrador = TraerCobrador();
                                // Full form, used when the device has no ranges: the same rows
                                // with no date limit. Here FECGRA comes from this collector's most
                                // recent COBRANZAS row rather than from the range, and that stored
                                // value becomes the local max(FECGRA) that the next incremental
                                // run compares against.
                                Consulta = "\n SELECT nr.CODCOBRADOR, nr.CODCOMPROBANTE, nr.RANGO1, nr.RANGO2, (select top 1 FECGRA from COBRANZAS where CODCOBRADOR = "+codcobrador+" order by FECGRA desc) as FECGRA \n" +
                                        ", /*isnull((select top 1 cast(numcomprobante as numeric) from COBRANZAS \n" +
                                        "where CODCOBRADOR = "+codcobrador+" and cast(NUMCOMPROBANTE as numeric) between nr.RANGO1 and nr.RANGO2 \n" +
                                        "and GPS_LATITUD is not null \n" +
                                        "order by CAST(NUMCOMPROBANTE as numeric) desc), nr.ULTIMO)*/ nr.ULTIMO as ULTIMO \n" +
                                        "FROM NUMERORECIBO nr \n" +
                                        "JOIN TIPOCOMPROBANTE tc on nr.CODCOMPROBANTE = tc.CODCOMPROBANTE \n" +
                                        "WHERE nr.CODCOBRADOR = "+codcobrador+" \n" +
                                        "AND (tc.DESCOMPROBANTE = 'RECIBO' OR tc.NUMTIPOCOMPRO = 'REC') \n" +
                                        "ORDER BY nr.CODCOBRADOR  ";
                            }
                        }
                        ResultSet ResultSet1 = st.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (ResultSet1.next()) {
                            //Descarga números de recibo
                            registro.put("CODCOBRADOR", ResultSet1.getString("CODCOBRADOR"));
                            registro.put("CODCOMPROBANTE", ResultSet1.getString("CODCOMPROBANTE"));
                            registro.put("RANGO1", ResultSet1.getString("RANGO1"));
                            registro.put("RANGO2", ResultSet1.getString("RANGO2"));
                            registro.put("ULTIMO", ResultSet1.getString("ULTIMO"));
                            registro.put("FECGRA", ResultSet1.getString("FECGRA"));
                            // Ranges are keyed by the pair (CODCOBRADOR, CODCOMPROBANTE).
                            Cursor fila3 = bd.rawQuery("select * from NUMERORECIBO where CODCOBRADOR=? AND CODCOMPROBANTE=?", new String[]{ResultSet1.getString("CODCOBRADOR"), ResultSet1.getString("CODCOMPROBANTE")});
                            if (fila3.moveToFirst()) {
                                bd.update("NUMERORECIBO", registro, "CODCOBRADOR=? AND CODCOMPROBANTE=?", new String[]{ResultSet1.getString("CODCOBRADOR"), ResultSet1.getString("CODCOMPROBANTE")});
                                // The UPDATE has no WHERE, so every CONFIGURACION row takes this
                                // range's ULTIMO. With several ranges the last row read wins:
                                // ULTIMO 150 and then 300 leaves INICIOFACTURA at 300.
                                bd.execSQL("UPDATE CONFIGURACION SET INICIOFACTURA = ?", new Object[]{ResultSet1.getString("ULTIMO")});
                                actconteo = actconteo + 1;
                            } else {
                                bd.insert("NUMERORECIBO", null, registro);
                                // The insert path sets INICIOFACTURA the same way, so new and
                                // existing ranges both move it.
                                bd.execSQL("UPDATE CONFIGURACION SET INICIOFACTURA = ?", new Object[]{ResultSet1.getString("ULTIMO")});
                                ingconteo = ingconteo + 1;
                            }
                            fila3.close();
                        }

                        // Ends the summary with the insert and update counts, for example "; Nro
                        // Recibo: 1, actualizado: 0".
                        auditoria_obs = auditoria_obs+"; Nro Recibo: "+String.valueOf(ingconteo)+", actualizado: "+String.valueOf(actconteo);

                        ingreccont = ingconteo;
                        actreccont = actconteo;
                        fila.close();
                        fila2.close();
                        publishProgress();
                    }

                    // Set before the audit insert. If that insert throws, the catch replaces this
                    // text with the error message even though the local tables were already
                    // written.
                    mensaje="Sincronizacion Exitosa";

                    // Today's date in the device's default time zone, formatted as day/month/year.
                    String fechax = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

                    // CODIGO is the server table's current maximum plus one, computed inside the
                    // statement. USUARIO joins numcobrador, a dash and the server's trimmed
                    // DESCOBRADOR for that number, and FECHA comes from the server clock.
                    PreparedStatement pst = Main.ConexionBD().prepareStatement("INSERT INTO AUDITORIAMOVIMIENTOS " +
                            "(CODIGO, EMPRESA, MOVIMIENTO, SUCURSAL, COMPROBANTE, NUMERO, MONEDA, COTIZACION1, \n" +
                            "COTIZACION2, FECHAMOVIMIENTO, FECHAPROCESO, OBSERVACION, IMPORTE, DETALLE, FECHA, \n" +
                            "USUARIO, NIVEL, INSERTAR, MODIFICAR, ELIMINAR) " +
                            "VALUES((SELECT MAX(CODIGO) + 1 FROM AUDITORIAMOVIMIENTOS), 1, " +
                            "'Sincronizacion Ajerure Cobranza', " +
                            "'CASA CENTRAL', '', '', '', '', '', ?, " +
                            "?, " +
                            "?, '', '', GETDATE(), " +
                            "? + ' - ' + (SELECT RTRIM(DESCOBRADOR) FROM COBRADOR WHERE NUMCOBRADOR = ?), 'OPERADOR', 0,0,0 )");
                    // Parameters 1 and 2 fill FECHAMOVIMIENTO and FECHAPROCESO, parameter 3 fills
                    // OBSERVACION, and parameters 4 and 5 both carry numcobrador: once as text in
                    // USUARIO and once as the lookup key.
                    pst.setString(1, fechax);
                    pst.setString(2, fechax);
                    pst.setString(3, auditoria_obs);
                    // Within this class numcobrador is assigned only in TraerCobrador, and this
                    // task calls that only in the NUMERORECIBO section.
                    pst.setString(4, numcobrador);
                    pst.setString(5, numcobrador);

                    pst.execute();
                    pst.close();

                } catch (SQLException e) {
                    // Only java.sql.SQLException is caught, so a failed server query or audit
                    // insert ends the run here and the sections after it are skipped. Exceptions
                    // from the local SQLite calls are a different type and are not handled by this
                    // catch.
                    mensaje = e.getMessage();
                    // Rolls back the Cuentas section's transaction when its download failed.
                    if (bd.inTransaction()) {
                        bd.endTransaction();
                    }
                }
                // Runs after the success path and after a caught SQLException.
                admin.close();
                return null;
            } else {
                // No local database is opened on this path, and onPostExecute shows this text.
                mensaje = "NO SE ENCUENTRA CONEXIÓN CON EL SERVIDOR";
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled, but this class never calls
            // cancel. It redraws the counts and leaves the status line and the toast alone.
            super.onCancelled();
            progressBar1.setVisibility(View.GONE);
            dismo.setText("En dispositivo: " + String.valueOf(dismocont));
            ingmo.setText("Ingresados: " + String.valueOf(ingmocont));
            actmo.setText("Actualizados: " + String.valueOf(actmocont));
            disven.setText("En dispositivo: " + String.valueOf(disvencont));
            ingven.setText("Ingresados: " + String.valueOf(ingvencont));
            actven.setText("Actualizados: " + String.valueOf(actvencont));
            disemp.setText("En dispositivo: " + String.valueOf(disempcont));
            ingemp.setText("Ingresados: " + String.valueOf(ingempcont));
            actemp.setText("Actualizados: " + String.valueOf(actempcont));
            discuen.setText("En dispositivo: " + String.valueOf(discuencont));
            ingcuen.setText("Ingresados: " + String.valueOf(ingcuencont));
            actcuen.setText("Actualizados: " + String.valueOf(actcuencont));
            distico.setText("En dispositivo: " + String.valueOf(disticocont));
            ingtico.setText("Ingresados: " + String.valueOf(ingticocont));
            actico.setText("Actualizados: " + String.valueOf(acticocont));
            discob.setText("En dispositivo: " + String.valueOf(discobcont));
            ingcob.setText("Ingresados: " + String.valueOf(ingcobcont));
            actcob.setText("Actualizados: " + String.valueOf(actcobcont));
            discli.setText("En dispositivo: " + String.valueOf(disclicont));
            ingcli.setText("Ingresados: " + String.valueOf(ingclicont));
            actcli.setText("Actualizados: " + String.valueOf(actclicont));
            distinot.setText("En dispositivo: " + String.valueOf(distinotcont));
            ingtinot.setText("Ingresados: " + String.valueOf(ingtinotcont));
            actinot.setText("Actualizados: " + String.valueOf(actinotcont));
            disban.setText("En dispositivo: " + String.valueOf(disbancont));
            ingban.setText("Ingresados: " + String.valueOf(ingbancont));
            actban.setText("Actualizados: " + String.valueOf(actbancont));
            distitar.setText("En dispositivo: " + String.valueOf(distitarcont));
            ingtitar.setText("Ingresados: " + String.valueOf(ingtitarcont));
            actitar.setText("Actualizados: " + String.valueOf(actitarcont));
            disrec.setText("En dispositivo: " + String.valueOf(disreccont));
            ingrec.setText("Ingresados: " + String.valueOf(ingreccont));
            actrec.setText("Actualizados: " + String.valueOf(actreccont));
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread after each publishProgress and redraws every section's labels
            // from the counter fields. That includes sections whose flag is off, which show 0.
            dismo.setText("En dispositivo: " + String.valueOf(dismocont));
            ingmo.setText("Ingresados: " + String.valueOf(ingmocont));
            actmo.setText("Actualizados: " + String.valueOf(actmocont));
            disven.setText("En dispositivo: " + String.valueOf(disvencont));
            ingven.setText("Ingresados: " + String.valueOf(ingvencont));
            actven.setText("Actualizados: " + String.valueOf(actvencont));
            disemp.setText("En dispositivo: " + String.valueOf(disempcont));
            ingemp.setText("Ingresados: " + String.valueOf(ingempcont));
            actemp.setText("Actualizados: " + String.valueOf(actempcont));
            discuen.setText("En dispositivo: " + String.valueOf(discuencont));
            ingcuen.setText("Ingresados: " + String.valueOf(ingcuencont));
            actcuen.setText("Actualizados: " + String.valueOf(actcuencont));
            distico.setText("En dispositivo: " + String.valueOf(disticocont));
            ingtico.setText("Ingresados: " + String.valueOf(ingticocont));
            actico.setText("Actualizados: " + String.valueOf(acticocont));
            discob.setText("En dispositivo: " + String.valueOf(discobcont));
            ingcob.setText("Ingresados: " + String.valueOf(ingcobcont));
            actcob.setText("Actualizados: " + String.valueOf(actcobcont));
            discli.setText("En dispositivo: " + String.valueOf(disclicont));
            ingcli.setText("Ingresados: " + String.valueOf(ingclicont));
            actcli.setText("Actualizados: " + String.valueOf(actclicont));
            distinot.setText("En dispositivo: " + String.valueOf(distinotcont));
            ingtinot.setText("Ingresados: " + String.valueOf(ingtinotcont));
            actinot.setText("Actualizados: " + String.valueOf(actinotcont));
            disban.setText("En dispositivo: " + String.valueOf(disbancont));
            ingban.setText("Ingresados: " + String.valueOf(ingbancont));
            actban.setText("Actualizados: " + String.valueOf(actbancont));
            distitar.setText("En dispositivo: " + String.valueOf(distitarcont));
            ingtitar.setText("Ingresados: " + String.valueOf(ingtitarcont));
            actitar.setText("Actualizados: " + String.valueOf(actitarcont));
            disrec.setText("En dispositivo: " + String.valueOf(disreccont));
            ingrec.setText("Ingresados: " + String.valueOf(ingreccont));
            actrec.setText("Actualizados: " + String.valueOf(actreccont));
        }
    }

    /**
     * Opens its own helper, reads CODIGOSUCURSAL from the CONFIGURACION row whose CODCONFIGURACION
     * is 1, and closes the database before returning. When that row is missing it returns the
     * empty string it started with.
     */
    public String TraerSucursal() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();
        String campo = "CODIGOSUCURSAL", tabla = "CONFIGURACION", condicion = "1", datorecuperado = "";
        Cursor fila2 = bd.rawQuery("select " + campo + "  from " + tabla + " where CODCONFIGURACION = " + condicion, null);
        if (fila2.moveToFirst()) {
            datorecuperado = fila2.getString(0);
        }
        fila2.close();
        bd.close();
        return datorecuperado;
    }

    /**
     * Reads NUMCOBRADOR from the first CONFIGURACION row, with no filter, into the activity's
     * numcobrador field. It then returns the matching local COBRADOR.codcobrador, or null when no
     * collector matches; the receipt-number query then reads it as SQL NULL and matches no range.
     * If CONFIGURACION has no rows, numcobrador keeps its previous value.
     */
    public String TraerCobrador() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();
        String campo = "NUMCOBRADOR", tabla = "CONFIGURACION", condicion = "1", datorecuperado = null;
        // There is no WHERE and no ORDER BY, so with several CONFIGURACION rows the first row
        // SQLite returns supplies NUMCOBRADOR.
        Cursor fila2 = bd.rawQuery("select " + campo + "  from " + tabla, null);
        if (fila2.moveToFirst()) {
            numcobrador = fila2.getString(0);
        }

        campo = "codcobrador";
        tabla = "cobrador";
        condicion = "NUMCOBRADOR";
        // String.valueOf turns a null numcobrador into the text "null", and that text is what gets
        // compared against COBRADOR.NUMCOBRADOR.
        Cursor fila3 = bd.rawQuery("select " + campo + " from " + tabla + " where " + condicion + " = ?", new String[]{String.valueOf(numcobrador)});
        if (fila3.moveToFirst()) {
            datorecuperado = fila3.getString(0);
        }

        bd.close();
        fila2.close();
        fila3.close();
        return datorecuperado;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Sincronizar task is not cancelled here, so it can keep writing to the local database
        // after the screen is gone.
        wakelock.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground takes the lock again after onPause released it.
        this.wakelock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Gives up the lock whenever the screen leaves the foreground, while a running sync task
        // carries on in the background without it.
        wakelock.release();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaves the screen; the sync task is not cancelled and keeps running.
        this.finish();
    }

}
