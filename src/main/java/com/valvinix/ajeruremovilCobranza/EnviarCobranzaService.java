package com.valvinix.ajeruremovilCobranza;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Sends the receipt just saved by CobranzaDetalle.Grabar2. It runs the T-SQL batch in
 * "sqlCobranza" on the server and, when the batch answers with the new server code (MAXCOD),
 * marks the local receipt "codCobranza" as sent. When the batch answers 0 (its CATCH) or there is
 * no connection, the receipt stays with ENVIADO = 0 for EnviarCobranzaTimer.
 */
public class EnviarCobranzaService extends Service {

    public EnviarCobranzaService() {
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
        String sqlCobranza = intent.getStringExtra("sqlCobranza");
        String codCobranza = intent.getStringExtra("codCobranza");
        EnviarTask envia = new EnviarTask(startId);
        envia.execute(sqlCobranza, codCobranza);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("servicioCobranza: ", "Sevicio Terminado");
    }

    private class EnviarTask extends AsyncTask<String, Void, Void> {
        MainActivity Main = new MainActivity();
        String CODCOBRANZAFINAL;
        int startId;

        EnviarTask(int startId) {
            this.startId = startId;
        }

        @Override
        protected Void doInBackground(String... strings) {
            String sqlCobranza = strings[0];
            String codCobranza = strings[1];
            try {
                Connection conexion = Main.ConexionBD();
                if (Main.CONEX != 1) {
                    Log.e("servicioCobranza: ", "SIN CONEXION, SE ENVIARA DESPUES");
                    return null;
                }
                Statement st = conexion.createStatement();
                // The batch answers SELECT @CODIGO AS MAXCOD after the receipt's first insert, and
                // SELECT 0 from its CATCH when a later statement fails and everything is rolled
                // back. So the value that counts is the one of the last result set.
                boolean hayResultado = st.execute(sqlCobranza);
                while (true) {
                    if (hayResultado) {
                        ResultSet rs = st.getResultSet();
                        if (rs.next()) {
                            CODCOBRANZAFINAL = rs.getString(1);
                        }
                        rs.close();
                    } else if (st.getUpdateCount() == -1) {
                        break;
                    }
                    hayResultado = st.getMoreResults();
                }
                st.close();
                conexion.close();

                if (CODCOBRANZAFINAL != null && !CODCOBRANZAFINAL.equals("0")) {
                    //ACTUALIZAMOS COBRANZA DE ENVIADO A 0 -> A 1
                    AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                    SQLiteDatabase bd = admin.getWritableDatabase();
                    ContentValues registro = new ContentValues();
                    registro.put("ENVIADO", "1");
                    bd.update("COBRANZAS", registro, "CODCOBRANZA = ?", new String[]{codCobranza});
                    bd.close();
                    Log.e("servicioCobranza: ", "COBRANZA ENVIADA " + CODCOBRANZAFINAL);
                } else {
                    Log.e("servicioCobranza: ", "NO SE PUDO ENVIAR, SE ENVIARA DESPUES");
                }
            } catch (Exception ex) {
                Log.e("servicioCobranza: ", "NO SE PUDO ENVIAR: " + ex.getMessage());
            }
            return null;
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
            // Stops the service only if no later receipt started it again meanwhile.
            stopSelf(startId);
        }
    }
}
