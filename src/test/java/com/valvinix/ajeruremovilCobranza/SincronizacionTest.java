/*
 * Tests data sync end to end. MainActivity's sincro button opens Sincronizando, which passes one
 * boolean extra per section, named checkBoxN, to Sincronizacion. That activity runs the AsyncTask
 * sincronizar to pull server tables into SQLite, shows three counts per section, toasts the
 * outcome and writes an AUDITORIAMOVIMIENTOS row on the server. Other tests cover a missing
 * server, a failing server query, an unknown collector, wake-lock handling across the lifecycle,
 * and the daily full sync that MainActivity starts by comparing CONFIGURACION.FECHASINCRO with
 * today. The static helpers local, text and sync are shared with ServidorPermisosTest.
 */
package com.valvinix.ajeruremovilCobranza;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.sqlserver.TdsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, sync: Sincronizando → Sincronizacion against the SQL Server stand-in, and the daily sync. */
@RunWith(RobolectricTestRunner.class)
public class SincronizacionTest {

    /**
     * Today in dd-MM-yyyy, the text form that FECHASINCRO is seeded with and compared against.
     */
    private static final String HOY = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    private TdsServer server;

    @Before
    public void setUp() throws Exception {
        server = new TdsServer(0);
        server.start();
        MainActivity.ip = "127.0.0.1:" + server.getPort();
        MainActivity.basedatos = "EMPRESADB";
        MainActivity.usuariobd = "sa";
        MainActivity.passbd = "sa";
        // bandera is static like the connection fields, so it is reset before every test.
        MainActivity.bandera = 0;
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void sincronizaLasSeccionesElegidasYDespuesSoloLoNuevo() throws Exception {
        // FECHASINCRO is set to today so opening MainActivity does not start the daily sync;
        // otherwise that would be the next started activity instead of the one the sincro button
        // opens.
        local("INSERT INTO CONFIGURACION (CODCONFIGURACION, NUMCOBRADOR, FECHASINCRO) VALUES (1, '07', '" + HOY + "')");
        seedServer();

        // Menu's sincro button → Sincronizando; Bancos left out
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("user", "07 - JUAN PEREZ").putExtra("coduser", "07")).setup().get();
        main.findViewById(R.id.sincro).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Sincronizando.class.getName(), next.getComponent().getClassName());
        Sincronizando elegir = Robolectric.buildActivity(Sincronizando.class, next).setup().get();
        ((CheckBox) elegir.findViewById(R.id.checkBox12)).setChecked(false);
        elegir.findViewById(R.id.sincronizar).performClick();
        Intent pedido = shadowOf(elegir).getNextStartedActivity();
        assertEquals(Sincronizacion.class.getName(), pedido.getComponent().getClassName());
        assertFalse(pedido.getBooleanExtra("checkBox12", true));
        // Every box from 1 to 13 except 3 and 12 must arrive true; checkBox3 is not checked.
        for (int n : new int[] {1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 13}) {
            assertTrue("checkBox" + n, pedido.getBooleanExtra("checkBox" + n, false));
        }

        // The local tables start empty, so every synced section shows 0 on the device. Currencies
        // 2 and cuentas 2, because installment (1, 51) has SALDOCUOTA 0 and two of the three are
        // pending. Clientes 1, since only client 100 owes. Recibos 1, since only collector 7
        // matches '07'. Bancos shows 0 because its box was unchecked.
        Sincronizacion s = sync(pedido);
        assertEquals("Sincronizacion Exitosa", text(s, R.id.error));
        assertEquals("Sincronizacion Exitosa", ShadowToast.getTextOfLatestToast());
        counts(s, R.id.dismo, R.id.ingmo, R.id.actmo, 0, 2, 0);
        counts(s, R.id.disemp, R.id.ingemp, R.id.actemp, 0, 1, 0);
        counts(s, R.id.discuen, R.id.ingcuen, R.id.actcuen, 0, 2, 0);
        counts(s, R.id.distico, R.id.ingtico, R.id.actico, 0, 1, 0);
        counts(s, R.id.discob, R.id.ingcob, R.id.actcob, 0, 1, 0);
        counts(s, R.id.discli, R.id.ingcli, R.id.actcli, 0, 1, 0);
        counts(s, R.id.distinot, R.id.ingtinot, R.id.actinot, 0, 1, 0);
        counts(s, R.id.disban, R.id.ingban, R.id.actban, 0, 0, 0);
        counts(s, R.id.distitar, R.id.ingtitar, R.id.actitar, 0, 1, 0);
        counts(s, R.id.disrec, R.id.ingrec, R.id.actrec, 0, 1, 0);

        assertEquals("DOLAR|2024-12-20 10:00:00.0", local("SELECT RTRIM(DESMONEDA) || '|' || FECGRA FROM MONEDA WHERE CODMONEDA = 2"));
        // TOTAL 310 matches sale 50's seeded totals, 100 + 200 + 20 − 10, and the pending balance
        // of installment 2 is 100.
        assertEquals("310|100", local("SELECT V.TOTAL || '|' || F.SALDOCUOTA FROM VENTAS V JOIN FACTURACOBRAR F ON F.CODVENTA = V.CODVENTA WHERE F.CODNUMEROCUOTA = 2"));
        assertEquals("100", local("SELECT GROUP_CONCAT(RTRIM(NUMCLIENTE)) FROM CLIENTES"));   // only the client who owes
        // ULTIMO 150 comes from collector 7's 101–200 range and is also copied into
        // CONFIGURACION.INICIOFACTURA.
        assertEquals("150|150", local("SELECT N.ULTIMO || '|' || C.INICIOFACTURA FROM NUMERORECIBO N, CONFIGURACION C"));
        // One row each for mail, payment form and client type, none for banks since that section
        // was skipped, and one receipt range because collector 8's range is not brought.
        assertEquals("1|1|1|0|1", local("SELECT (SELECT COUNT(*) FROM CORREOSDESTINATARIOS) || '|' || (SELECT COUNT(*) FROM TIPOFORMACOBRO)"
                + " || '|' || (SELECT COUNT(*) FROM TIPOCLIENTE) || '|' || (SELECT COUNT(*) FROM BANCO) || '|' || (SELECT COUNT(*) FROM NUMERORECIBO)"));
        // CODIGO 42 follows the seeded 41, and the observation repeats this run's counts: 2
        // pending accounts, 1 client, 1 receipt range, 0 updated.
        assertEquals("42|Sincronizacion Ajerure Cobranza|Cuentas(Pendientes): 2 ; Clientes: 1 ; Nro Recibo: 1, actualizado: 0|07 - JUAN PEREZ|"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), server("SELECT CODIGO || '|' || MOVIMIENTO || '|' || OBSERVACION"
                + " || '|' || USUARIO || '|' || CAST(FECHAMOVIMIENTO AS DATE) FROM AUDITORIAMOVIMIENTOS WHERE CODIGO = 42"));

        // Second run: only the currency stamped after the last sync comes back (FECGRA > 'yyyy-dd-MM ...')
        server("UPDATE MONEDA SET DESMONEDA = 'DOLARES', FECGRA = '2024-12-23 09:30:00' WHERE CODMONEDA = 2",
                "UPDATE MONEDA SET DESMONEDA = 'CAMBIADO' WHERE CODMONEDA = 1");
        // Currency 2 got a later FECGRA, so it is the only one updated (2 on device, 0 new, 1
        // updated). Currency 1 changed without a new stamp and stays GUARANI locally. Pending
        // accounts are inserted again (2, 2, 0), while the client and the receipt range count as
        // updated.
        s = sync(pedido);
        assertEquals("Sincronizacion Exitosa", text(s, R.id.error));
        counts(s, R.id.dismo, R.id.ingmo, R.id.actmo, 2, 0, 1);
        counts(s, R.id.discob, R.id.ingcob, R.id.actcob, 1, 0, 0);
        counts(s, R.id.discli, R.id.ingcli, R.id.actcli, 1, 0, 1);
        counts(s, R.id.discuen, R.id.ingcuen, R.id.actcuen, 2, 2, 0);
        counts(s, R.id.disrec, R.id.ingrec, R.id.actrec, 1, 0, 1);
        assertEquals("GUARANI,DOLARES", local("SELECT GROUP_CONCAT(RTRIM(DESMONEDA)) FROM (SELECT DESMONEDA FROM MONEDA ORDER BY CODMONEDA)"));
        assertEquals("2", local("SELECT COUNT(*) FROM MONEDA"));
        // The second run writes audit row 43 with its own counts.
        assertEquals("43|Cuentas(Pendientes): 2 ; Clientes: 0 ; Nro Recibo: 0, actualizado: 1",
                server("SELECT MAX(CODIGO) || '|' || MAX(CASE WHEN CODIGO = 43 THEN OBSERVACION END) FROM AUDITORIAMOVIMIENTOS"));
    }

    /**
     * NUMCOBRADOR '99' matches no seeded collector, and every one of the 13 sections is requested.
     */
    @Test
    public void sinServidorOConUnErrorDelServidorLoDiceYNoAudita() throws Exception {
        local("INSERT INTO CONFIGURACION (CODCONFIGURACION, NUMCOBRADOR) VALUES (1, '99')");
        seedServer();
        Intent todo = new Intent(RuntimeEnvironment.getApplication(), Sincronizacion.class);
        for (int n = 1; n <= 13; n++) todo.putExtra("checkBox" + n, true);

        // Server down
        ServerSocket libre = new ServerSocket(0);
        String arriba = MainActivity.ip;
        MainActivity.ip = "127.0.0.1:" + libre.getLocalPort();
        libre.close();
        Sincronizacion s = sync(todo);
        assertEquals("NO SE ENCUENTRA CONEXIÓN CON EL SERVIDOR", text(s, R.id.error));
        assertEquals(View.VISIBLE, s.findViewById(R.id.error).getVisibility());
        assertEquals("NO SE ENCUENTRA CONEXIÓN CON EL SERVIDOR", ShadowToast.getTextOfLatestToast());
        // Nothing was fetched, so the counts are all zero and MONEDA stays empty.
        counts(s, R.id.dismo, R.id.ingmo, R.id.actmo, 0, 0, 0);
        assertEquals("0", local("SELECT COUNT(*) FROM MONEDA"));

        // Server up, but the receipt-number query fails (the server lacks its table): the server's
        // message is shown, what came before stays and no audit row is written
        MainActivity.ip = arriba;
        // With NUMERORECIBO gone, the receipt query fails and its error text, which names the
        // table, replaces the success message. Currencies fetched earlier in the run stay as 0, 2,
        // 0, and the audit maximum stays at the seeded 41.
        server("DROP TABLE NUMERORECIBO");
        s = sync(todo);
        assertNotEquals("Sincronizacion Exitosa", text(s, R.id.error));
        assertTrue(text(s, R.id.error), text(s, R.id.error).toLowerCase().contains("numerorecibo"));
        counts(s, R.id.dismo, R.id.ingmo, R.id.actmo, 0, 2, 0);
        assertEquals("0", local("SELECT COUNT(*) FROM NUMERORECIBO"));
        assertEquals("41", server("SELECT MAX(CODIGO) FROM AUDITORIAMOVIMIENTOS"));
    }

    /**
     * Only checkBox4, receipt numbers, is requested for collector '99'. No range matches, so
     * NUMERORECIBO stays empty and the preset TIPOCOMPROBANTE row stays. The audit row 42 holds
     * only the receipt part of the observation.
     */
    @Test
    public void unCobradorDesconocidoNoTraeRangosYSinComprobantesLosGuardadosQuedan() throws Exception {
        local("INSERT INTO CONFIGURACION (CODCONFIGURACION, NUMCOBRADOR) VALUES (1, '99')",
                "INSERT INTO TIPOCOMPROBANTE (CODCOMPROBANTE, NUMTIPOCOMPRO, DESCOMPROBANTE) VALUES (4, 'REC', 'RECIBO')");
        seedServer();
        Sincronizacion s = sync(new Intent(RuntimeEnvironment.getApplication(), Sincronizacion.class).putExtra("checkBox4", true));
        assertEquals("Sincronizacion Exitosa", text(s, R.id.error));
        counts(s, R.id.disrec, R.id.ingrec, R.id.actrec, 0, 0, 0);
        assertEquals("1|0", local("SELECT (SELECT COUNT(*) FROM TIPOCOMPROBANTE) || '|' || (SELECT COUNT(*) FROM NUMERORECIBO)"));
        assertEquals("42|; Nro Recibo: 0, actualizado: 0",
                server("SELECT MAX(CODIGO) || '|' || MAX(CASE WHEN CODIGO = 42 THEN OBSERVACION END) FROM AUDITORIAMOVIMIENTOS"));
    }

    /**
     * The wake lock is held while the screen is in the foreground, released on stop and taken
     * again on restart and resume.
     */
    @Test
    public void alSalirDeLaPantallaSueltaElBloqueoYAlVolverLoToma() throws Exception {
        ActivityController<Sincronizacion> c = Robolectric.buildActivity(Sincronizacion.class,
                new Intent(RuntimeEnvironment.getApplication(), Sincronizacion.class).putExtra("checkBox5", true)).setup();
        PowerManager.WakeLock bloqueo = c.get().wakelock;
        assertTrue(bloqueo.isHeld());
        c.pause().stop();
        assertFalse(bloqueo.isHeld());
        c.restart().resume();
        assertTrue(bloqueo.isHeld());
        // Waits up to 6000 × 10 ms for the task so it ends before tearDown stops the server.
        for (int i = 0; i < 6000 && c.get().sincronizar.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * With no FECHASINCRO, the first entry launches a full sync and stores today. A second entry
     * the same day launches nothing, and an older stored date triggers it again.
     */
    @Test
    public void laPrimeraEntradaDelDiaLanzaLaSincronizacionCompleta() throws Exception {
        local("INSERT INTO CONFIGURACION (CODCONFIGURACION) VALUES (1)");
        assertFullSync(entrar());
        assertEquals(HOY, local("SELECT FECHASINCRO FROM CONFIGURACION"));

        assertNull(entrar());   // same day: no sync

        local("UPDATE CONFIGURACION SET FECHASINCRO = '31-12-2020'");
        assertFullSync(entrar());
        assertEquals(HOY, local("SELECT FECHASINCRO FROM CONFIGURACION"));
    }

    /**
     * Resets bandera and builds a new MainActivity each call; returns the first activity it
     * started, or null when it started none.
     */
    private Intent entrar() {
        MainActivity.bandera = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("user", "07 - JUAN PEREZ").putExtra("coduser", "07")).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertFullSync(Intent i) {
        assertEquals(Sincronizacion.class.getName(), i.getComponent().getClassName());
        // The daily sync sets all 16 section flags, more than the 13 boxes sent from
        // Sincronizando.
        for (int n = 1; n <= 16; n++) assertTrue("checkBox" + n, i.getBooleanExtra("checkBox" + n, false));
    }

    /**
     * Each table gets a FECGRA stamp at f, so a later sync can tell newer rows apart. The receipt
     * range for collector 8 and the settled installment for sale 51 must not be brought, and audit
     * row 41 makes the next CODIGO 42.
     */
    private void seedServer() throws SQLException {
        String f = "'2024-12-20 10:00:00'";
        server("INSERT INTO CORREOSDESTINATARIOS VALUES ('cobros@empresa.com   ')",
                "INSERT INTO MONEDA (CODMONEDA, NUMMONEDA, DESMONEDA, SIMBOLO, FECGRA, DECIMALES) VALUES"
                        + " (1, 'GS', 'GUARANI', 'Gs', " + f + ", 0), (2, 'USD', 'DOLAR', 'US$', " + f + ", 1)",
                "INSERT INTO EMPRESA (CODEMPRESA, NOMFANTASIA, DESEMPRESA, RUCCONTRIBUYENTE, FECGRA) VALUES (1, 'AJERURE', 'AJERURE SA', '80000001-1', " + f + ")",
                "INSERT INTO COBRADOR (CODCOBRADOR, NUMCOBRADOR, USUARIO, DESCOBRADOR, FECGRA) VALUES (7, '07', 3, 'JUAN PEREZ', " + f + ")",
                "INSERT INTO CLIENTES (CODCLIENTE, NUMCLIENTE, NOMBRE, APELLIDO, CODCOBRADOR, FECGRA) VALUES"
                        + " (5, '100', 'ANA', 'GOMEZ', 7, " + f + "), (6, '101', 'LUIS', 'ROJAS', 7, " + f + ")",
                "INSERT INTO VENTAS (CODVENTA, NUMVENTA, CODCLIENTE, CODMONEDA, TOTALEXENTA, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO, FECGRA) VALUES"
                        + " (50, '001-001-0000050', 5, 1, 100, 200, 20, 10, " + f + "), (51, '001-001-0000051', 6, 1, 0, 100, 10, 0, " + f + ")",
                "INSERT INTO FACTURACOBRAR (CODNUMEROCUOTA, CODVENTA, FECHAVCTO, IMPORTECUOTA, SALDOCUOTA, FECGRA) VALUES"
                        + " (1, 50, '2025-01-20', 155, 155, " + f + "), (2, 50, '2025-02-20', 155, 100, " + f + "), (1, 51, '2025-01-20', 110, 0, " + f + ")",
                "INSERT INTO TIPOCOMPROBANTE (CODCOMPROBANTE, NUMTIPOCOMPRO, DESCOMPROBANTE, FECGRA) VALUES (4, 'REC', 'RECIBO', " + f + ")",
                "INSERT INTO TIPOCLIENTE (CODTIPOCLIENTE, NUMTIPOCLIENTE, DESTIPOCLIENTE, FECGRA) VALUES (1, 'MIN', 'MINORISTA', " + f + ")",
                "INSERT INTO TIPONOTIFICACION (CODTIPONOTIFICACION, NUMTIPONOTIFICACION, DESTIPONOTIFICACION, FECGRA) VALUES (1, 'AUS', 'AUSENTE', " + f + ")",
                "INSERT INTO BANCO (CODBANCO, NUMBANCO, DESBANCO, FECGRA) VALUES (1, 'ITAU', 'BANCO ITAU', " + f + ")",
                "INSERT INTO TIPOTARJETA (CODTARJETA, NUMTIPOTARJE, DESTARJETA, FECGRA) VALUES (1, 'VISA', 'VISA', " + f + ")",
                "INSERT INTO TIPOFORMACOBRO (CODFORCOBRO, NUMFORCOBRO, DESFORCOBRO, FECGRA) VALUES (1, 'EFE', 'EFECTIVO', " + f + ")",
                "INSERT INTO NUMERORECIBO (CODCOBRADOR, CODCOMPROBANTE, RANGO1, RANGO2, ULTIMO, FECGRA) VALUES"
                        + " (7, 4, 101, 200, 150, " + f + "), (8, 4, 201, 300, 210, " + f + ")",
                "INSERT INTO AUDITORIAMOVIMIENTOS (CODIGO, MOVIMIENTO) VALUES (41, 'Anterior')");
    }

    /** Starts Sincronizacion with the intent and waits for its AsyncTask to finish. */
    static Sincronizacion sync(Intent intent) throws InterruptedException {
        // setup() starts the task; the loop polls for up to 60 s, idling the main looper so the
        // task's main-thread steps run, and the assertion fails if it did not finish in time.
        Sincronizacion s = Robolectric.buildActivity(Sincronizacion.class, intent).setup().get();
        long hasta = System.currentTimeMillis() + 60000;
        while (s.sincronizar.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < hasta) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, s.sincronizar.getStatus());
        return s;
    }

    /**
     * Checks the three labels of one section: d on device, i inserted, u updated.
     */
    private static void counts(Activity a, int dis, int ing, int act, int d, int i, int u) {
        assertEquals("En dispositivo: " + d, text(a, dis));
        assertEquals("Ingresados: " + i, text(a, ing));
        assertEquals("Actualizados: " + u, text(a, act));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs local SQL; a single SELECT returns its first value. */
    static String local(String... sql) {
        // Opens a new helper on each call, and statements that begin exactly with "SELECT" go
        // through rawQuery. v keeps the first value of the last SELECT, or null when it returned
        // no row, and the database is closed before returning.
        SQLiteDatabase bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        String v = null;
        for (String s : sql) {
            if (s.startsWith("SELECT")) {
                Cursor c = bd.rawQuery(s, null);
                v = c.moveToFirst() ? c.getString(0) : null;
                c.close();
            } else {
                bd.execSQL(s);
            }
        }
        bd.close();
        return v;
    }

    /** Runs SQL on the stand-in's database; a single SELECT returns its first value. */
    private String server(String... sql) throws SQLException {
        // Executes each statement in order; only those that return a result set replace v, with
        // the first column of their first row or null.
        String v = null;
        try (Statement st = server.h2().createStatement()) {
            for (String s : sql) {
                if (st.execute(s)) {
                    ResultSet rs = st.getResultSet();
                    v = rs.next() ? rs.getString(1) : null;
                }
            }
        }
        return v;
    }
}
