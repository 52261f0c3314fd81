/*
 * Drives the collection-receipt flows end to end under Robolectric: saving a receipt on the
 * collector's screens, the sending service, the resend timer, the history screen's send button and
 * the receipt e-mail. Each test starts a fresh TDS server whose database is reached directly
 * through server.h2(), points MainActivity's static connection settings at it, and seeds the local
 * SQLite with the same collector, client, sale and installment. Tests then act through activities
 * and services and check both stores with the local and servidor helpers. Because the sends run on
 * background threads, esperar pumps the main looper until a log line, a stopSelf or a count shows
 * the run ended.
 */
package com.valvinix.ajeruremovilCobranza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;

import stubs.sqlserver.TdsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6, the receipt reaching the company server (the stand-in): sent on save, resent by the
 * timer, resent from the history screen. Collector 5, client 7 with sale 30 owing 150000 in
 * installment 1, receipts numbered from 101. Issue 7, the receipt e-mail, rides on the same save.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvioCobranzaTest {

    /**
     * Today's date in the dd-MM-yyyy form that Pendiente receives as feccob and the local rows
     * store; the history screen's date box is typed with the dashes removed, so dd-MM-yyyy becomes
     * ddMMyyyy.
     */
    static final String HOY = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

    /**
     * Created anew for each test on port 0, so the OS picks a free port and no state carries over
     * between tests.
     */
    TdsServer server;
    SQLiteDatabase bd;

    /**
     * Seeds the server and the local store with matching data: receipt counter ULTIMO at 100, so
     * the next receipt number is 101, and installment 1 of sale 30 owing 150000. The tests assume
     * both sides start from these values.
     */
    @Before
    public void arrancar() throws Exception {
        server = new TdsServer(0);
        server.start();
        // getPort is only known after start(), because port 0 asks for any free port.
        MainActivity.ip = "127.0.0.1:" + server.getPort();
        MainActivity.basedatos = "EMPRESADB";
        MainActivity.usuariobd = "sa";
        MainActivity.passbd = "sa";
        // The app's own SQLite helper, so the schema is the one the screens and services open.
        bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        bd.execSQL("INSERT INTO COBRADOR (CODCOBRADOR, NUMCOBRADOR, DESCOBRADOR) VALUES (5, '05', 'JUAN PEREZ')");
        bd.execSQL("INSERT INTO CLIENTES (CODCLIENTE, NUMCLIENTE, NOMBRE, APELLIDO) VALUES (7, '800', 'MARIA', 'GOMEZ')");
        bd.execSQL("INSERT INTO VENTAS (CODVENTA, NUMVENTA, CODCLIENTE, CODMONEDA, TOTAL) VALUES (30, '001-001-0000123', 7, 1, 150000)");
        bd.execSQL("INSERT INTO FACTURACOBRAR (CODNUMEROCUOTA, CODVENTA, FECHAVCTO, SALDOCUOTA, IMPORTECUOTA) VALUES (1, 30, '2025-01-31 00:00:00', 150000, 150000)");
        // Payment forms 1, 2 and 5 back the EFE, CHE and TRF lines that guardarRecibo and the
        // offline rows use.
        bd.execSQL("INSERT INTO TIPOFORMACOBRO (CODFORCOBRO, NUMFORCOBRO, DESFORCOBRO) VALUES (1, 'EFE', 'EFECTIVO'), (2, 'CHE', 'CHEQUE'), (5, 'TRF', 'TRANSFERENCIA')");
        bd.execSQL("INSERT INTO NUMERORECIBO (CODCOBRADOR, CODCOMPROBANTE, ULTIMO) VALUES (5, 3, 100)");
        // The server gets its own counter and installment rows, because the send updates ULTIMO
        // and SALDOCUOTA there and not only locally.
        servidor("INSERT INTO NUMERORECIBO (CODCOBRADOR, CODCOMPROBANTE, ULTIMO) VALUES (5, 3, 100)",
                "INSERT INTO FACTURACOBRAR (CODNUMEROCUOTA, CODVENTA, SALDOCUOTA, IMPORTECUOTA) VALUES (1, 30, 150000, 150000)");
    }

    /**
     * Closes the local database before stopping the server, so each test gets both fresh.
     */
    @After
    public void parar() throws Exception {
        bd.close();
        server.stop();
    }

    @Test
    public void alGuardarConServidorSeEnviaElReciboEnUnSoloLote() throws Exception {
        // Saves receipt 101 with three 50000 payments, which adds up to the 150000 the installment
        // owes.
        CobranzaDetalle detalle = guardarRecibo();

        // Stored locally, unsent until the service answers
        assertEquals("1|101|50000|0,2|101|50000|0,5|101|50000|0", local("SELECT GROUP_CONCAT(CODFORCOBRO || '|' || RTRIM(NUMCOMPROBANTE) || '|' || IMPORTECOBRO || '|' || ENVIADO) FROM (SELECT * FROM COBRANZAS WHERE CODCOBRANZA = 1 ORDER BY CODFORCOBRO)"));
        // Only the cheque line adds a CHEQUERECIBIDO row, with the number 4455 and bank 9 entered
        // in its detail screen.
        assertEquals("4455|9|50000", local("SELECT RTRIM(NUMCHEQUE) || '|' || CODBANCO || '|' || IMPORTE FROM CHEQUERECIBIDO WHERE CODCOBRANZA = 1"));
        assertEquals("150000", local("SELECT IMPORTE FROM FACTURAAFECTADA WHERE CODCOBRANZA = 1 AND CODVENTA = 30"));
        // The local balance drops 150000 − 3×50000 = 0 at save time, before any send.
        assertEquals("0", local("SELECT SALDOCUOTA FROM FACTURACOBRAR WHERE CODVENTA = 30"));
        // Saving starts EnviarCobranzaService with the local receipt code 1 as the string extra
        // codCobranza.
        Intent envio = shadowOf(detalle).getNextStartedService();
        assertEquals(EnviarCobranzaService.class.getName(), envio.getComponent().getClassName());
        assertEquals("1", envio.getStringExtra("codCobranza"));

        // No server: left for the timer
        MainActivity.ip = "127.0.0.1:1";
        // Nothing listens on port 1, so the connection fails and ENVIADO stays 0 for the timer to
        // pick up later.
        enviarServicio(envio);
        assertEquals("0", local("SELECT MAX(ENVIADO) FROM COBRANZAS"));
        // Reconnects to the test server for the rest of the test.
        MainActivity.ip = "127.0.0.1:" + server.getPort();

        // A statement failing after the receipt's inserts: all rolled back, logged, left unsent
        servidor("ALTER TABLE FACTURAAFECTADA ADD CONSTRAINT FALLA CHECK (CODVENTA <> 30)");
        // The service is run again with the same intent; the constraint makes the FACTURAAFECTADA
        // insert fail after the receipt rows are already in.
        enviarServicio(envio);
        // One LOG_ERRORES row for the failed batch shows the failure is recorded on the server.
        assertEquals("1", servidor("SELECT COUNT(*) FROM LOG_ERRORES WHERE PROCESO = 'Cobranza_Movil'"));
        assertEquals("0", servidor("SELECT (SELECT COUNT(*) FROM COBRANZAS) + (SELECT COUNT(*) FROM CHEQUERECIBIDO)"));
        // ULTIMO still at 100 and no COBRANZAS or CHEQUERECIBIDO rows prove the whole batch rolled
        // back, not only the failing insert.
        assertEquals("100", servidor("SELECT ULTIMO FROM NUMERORECIBO WHERE CODCOBRADOR = 5"));
        // The server keeps decimals with five places, so amounts read back as, for example,
        // 150000.00000.
        assertEquals("150000.00000", servidor("SELECT SALDOCUOTA FROM FACTURACOBRAR WHERE CODVENTA = 30"));
        assertEquals("0", local("SELECT MAX(ENVIADO) FROM COBRANZAS"));

        // The same batch once the server takes it: the whole receipt in, marked sent
        servidor("ALTER TABLE FACTURAAFECTADA DROP CONSTRAINT FALLA");
        // The same intent is sent a third time; with the constraint gone the whole receipt goes in
        // as one batch.
        enviarServicio(envio);
        assertEquals("1|101|7|1|50000.00000,1|101|7|2|50000.00000,1|101|7|5|50000.00000", servidor("SELECT LISTAGG(CODCOBRANZA || '|' || RTRIM(NUMCOMPROBANTE) || '|' || CODCLIENTE || '|' || CODFORCOBRO || '|' || IMPORTECOBRO, ',') WITHIN GROUP (ORDER BY CODFORCOBRO) FROM COBRANZAS"));
        // One CAJAFACTURASCREDITO row for each payment form of the receipt.
        assertEquals("1|1,1|2,1|5", servidor("SELECT LISTAGG(CODCOBRANZA || '|' || CODFORCOBRO, ',') WITHIN GROUP (ORDER BY CODFORCOBRO) FROM CAJAFACTURASCREDITO"));
        assertEquals("4455|9|1|50000.00000|MARIA GOMEZ", servidor("SELECT RTRIM(NUMCHEQUE) || '|' || CODBANCO || '|' || CODCOBRANZA || '|' || IMPORTE || '|' || RTRIM(LIBRADOR) FROM CHEQUERECIBIDO"));
        // The transfer's reference REF 555 becomes a DEFINIDOS row of form 5.
        assertEquals("5|REF 555|50000.00000", servidor("SELECT CODFORCOBRO || '|' || RTRIM(DESDEFINIDO) || '|' || IMPORTE FROM DEFINIDOS WHERE CODCOBRANZA = 1"));
        assertEquals("1|30|1|150000.00000", servidor("SELECT CODCOBRANZA || '|' || CODVENTA || '|' || CODNUMEROCUOTA || '|' || IMPORTE FROM FACTURAAFECTADA"));
        assertEquals("0.00000", servidor("SELECT SALDOCUOTA FROM FACTURACOBRAR WHERE CODVENTA = 30"));
        // The server counter moves from 100 to 101, the number the receipt used.
        assertEquals("101", servidor("SELECT ULTIMO FROM NUMERORECIBO WHERE CODCOBRADOR = 5"));
        // All three local payment rows are marked sent once the server has taken the batch.
        assertEquals("1,1,1", local("SELECT GROUP_CONCAT(ENVIADO) FROM COBRANZAS WHERE CODCOBRANZA = 1"));
    }

    @Test
    public void elTemporizadorReenviaLosRecibosPendientesYSaltaLosYaEnviados() throws Exception {
        // Receipt 102 already reached the server; empty-table MAX()+1 would give NULL codes
        servidor("INSERT INTO COBRANZAS (CODCOBRANZA, CODCOBRADOR, CODFORCOBRO, NUMCOMPROBANTE) VALUES (40, 5, 1, '102')",
                "INSERT INTO FACTURAAFECTADA (CODAFECTADA) VALUES (60)",
                "INSERT INTO DEFINIDOS (CODDEFINIDO, CODCOBRANZA, CODMONEDA, IMPORTE) VALUES (80, 40, 1, 0)");
        // The static flag is reset before MainActivity is built, because static fields keep their
        // values from one test to the next in the same JVM.
        MainActivity.bandera = 0;
        Intent entrada = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("user", "juan").putExtra("coduser", "05");
        // At start nothing is unsent locally, so the next assertion expects that no service was
        // started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, entrada).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("nothing unsent, no service", shadowOf(main).getNextStartedService());

        // Saved offline meanwhile: 101 paid cash and by transfer, 102 a second time
        cobranzaLocal(1, "101", 1, 100000);
        // Receipt 101 gets two local rows sharing code 1, one for each payment form.
        cobranzaLocal(1, "101", 5, 50000);
        // The transfer's DEFINIDOS row points at local receipt code 1; the send must move it to
        // the server's code.
        bd.execSQL("INSERT INTO DEFINIDOS (CODDEFINIDO, CODCOBRANZA, CODMONEDA, CODFORCOBRO, DESDEFINIDO, IMPORTE) VALUES (1, 1, 1, 5, 'TRANSF 778', 50000)");
        afectadaLocal(1);
        // Receipt 102 also sits on the server under code 40, so the resend must skip it and not
        // insert it twice.
        cobranzaLocal(2, "102", 1, 20000);
        // Advancing the clock ten minutes lets MainActivity's timer check run; with unsent rows it
        // starts EnviarCobranzaTimer with hayEnvio "1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Intent timer = shadowOf(main).getNextStartedService();
        assertEquals(EnviarCobranzaTimer.class.getName(), timer.getComponent().getClassName());
        assertEquals("1", timer.getStringExtra("hayEnvio"));

        // The timer service is run directly with the intent MainActivity built.
        Robolectric.buildService(EnviarCobranzaTimer.class, timer).create().startCommand(0, 1);
        // The resend's onPostExecute logs this once its whole run is over
        esperar(() -> ShadowLog.getLogsForTag("asyntaskCob: ").stream().anyMatch(l -> l.msg.equals("tarea terminada")));

        // Server codes are MAX+1 of the server table: COBRANZAS holds 40, so local receipt 1
        // becomes 41 for both of its rows.
        assertEquals("41|1,41|5", servidor("SELECT LISTAGG(CODCOBRANZA || '|' || CODFORCOBRO, ',') WITHIN GROUP (ORDER BY CODFORCOBRO) FROM COBRANZAS WHERE NUMCOMPROBANTE = '101'"));
        // Only the seeded row for 102 is present; the resend did not send a second copy.
        assertEquals("1", servidor("SELECT COUNT(*) FROM COBRANZAS WHERE NUMCOMPROBANTE = '102'"));
        assertEquals("2", servidor("SELECT COUNT(*) FROM CAJAFACTURASCREDITO WHERE CODCOBRANZA = 41"));
        // The DEFINIDOS code follows the same rule, 80 + 1 = 81, and the row is linked to 41.
        assertEquals("81|TRANSF 778|50000.00000", servidor("SELECT CODDEFINIDO || '|' || RTRIM(DESDEFINIDO) || '|' || IMPORTE FROM DEFINIDOS WHERE CODCOBRANZA = 41"));
        // FACTURAAFECTADA held 60, so its new row gets 61 and is linked to receipt 41.
        assertEquals("61|30|150000.00000", servidor("SELECT CODAFECTADA || '|' || CODVENTA || '|' || IMPORTE FROM FACTURAAFECTADA WHERE CODCOBRANZA = 41"));
        assertEquals("0.00000", servidor("SELECT SALDOCUOTA FROM FACTURACOBRAR WHERE CODVENTA = 30"));
        assertEquals("1,1", local("SELECT GROUP_CONCAT(ENVIADO) FROM COBRANZAS WHERE CODCOBRANZA = 1"));
        // Already on the server: counts as sent
        assertEquals("1", local("SELECT ENVIADO FROM COBRANZAS WHERE CODCOBRANZA = 2"));
    }

    @Test
    public void elHistorialEnviaLosNoEnviadosDeLaFecha() throws Exception {
        servidor("INSERT INTO COBRANZAS (CODCOBRANZA, CODCOBRADOR, CODFORCOBRO, NUMCOMPROBANTE) VALUES (40, 5, 1, '102')",
                "INSERT INTO FACTURAAFECTADA (CODAFECTADA) VALUES (60)");
        // 101 paid cash and by cheque; 102 already on the server
        cobranzaLocal(1, "101", 1, 100000);
        cobranzaLocal(1, "101", 2, 50000);
        bd.execSQL("INSERT INTO CHEQUERECIBIDO (NUMCHEQUE, CODBANCO, CODCOBRANZA, CODFORCOBRO, FECHAVCTO, IMPORTE, LIBRADOR) VALUES ('4455', 9, 1, 2, '30-12-2026', 50000, 'MARIA GOMEZ')");
        afectadaLocal(1);
        cobranzaLocal(2, "102", 1, 20000);

        // Opens the history screen for today's unsent receipts, the same way noEnviadas does.
        HistorialVentas_Ventas historial = Robolectric.buildActivity(HistorialVentas_Ventas.class,
                new Intent(RuntimeEnvironment.getApplication(), HistorialVentas_Ventas.class)).setup().get();
        ((EditText) historial.findViewById(R.id.fecha)).setText(HOY.replace("-", ""));
        ((Spinner) historial.findViewById(R.id.filtro)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        View enviar = historial.findViewById(R.id.enviar);
        // Three local rows give two entries, one for receipt 101 and one for 102.
        assertEquals(2, ((ListView) historial.findViewById(R.id.lista)).getAdapter().getCount());
        assertEquals(View.VISIBLE, enviar.getVisibility());

        // One click sends every listed receipt: 102 is reported as already sent and 101 goes up.
        enviar.performClick();
        assertTrue(ShadowToast.showedToast("El Recibo102 ya fue Enviado"));
        assertTrue(ShadowToast.showedToast("COBRANZA ENVIADA !"));
        // As with the timer, receipt 101 gets server code 40 + 1 = 41 for both payment rows.
        assertEquals("41|1,41|2", servidor("SELECT LISTAGG(CODCOBRANZA || '|' || CODFORCOBRO, ',') WITHIN GROUP (ORDER BY CODFORCOBRO) FROM COBRANZAS WHERE NUMCOMPROBANTE = '101'"));
        assertEquals("1", servidor("SELECT COUNT(*) FROM COBRANZAS WHERE NUMCOMPROBANTE = '102'"));
        assertEquals("2", servidor("SELECT COUNT(*) FROM CAJAFACTURASCREDITO WHERE CODCOBRANZA = 41"));
        // The cheque row is moved to the new server code 41 along with its receipt.
        assertEquals("4455|9|50000.00000", servidor("SELECT RTRIM(NUMCHEQUE) || '|' || CODBANCO || '|' || IMPORTE FROM CHEQUERECIBIDO WHERE CODCOBRANZA = 41"));
        assertEquals("61|30|150000.00000", servidor("SELECT CODAFECTADA || '|' || CODVENTA || '|' || IMPORTE FROM FACTURAAFECTADA WHERE CODCOBRANZA = 41"));
        assertEquals("0.00000", servidor("SELECT SALDOCUOTA FROM FACTURACOBRAR WHERE CODVENTA = 30"));
        assertEquals("1,1", local("SELECT GROUP_CONCAT(ENVIADO) FROM COBRANZAS WHERE CODCOBRANZA = 1"));
        // Receipt 102 is marked sent locally because the server already had it.
        assertEquals("1", local("SELECT ENVIADO FROM COBRANZAS WHERE CODCOBRANZA = 2"));

        // The list shown is now empty
        assertEquals(0, ((ListView) historial.findViewById(R.id.lista)).getAdapter().getCount());
        enviar.performClick();
        // Clicking again with an empty list only shows the toast; nothing is sent.
        assertEquals("No hay ventas pendientes", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The server tables are empty here, so codes start at 1 rather than following 40, 60 or 80.
     */
    @Test
    public void elTemporizadorMarcaSoloElLoteQueElServidorTomoEnteroYAvisaDelFallo() throws Exception {
        // Empty server tables; the invoice insert fails the first time
        servidor("ALTER TABLE FACTURAAFECTADA ADD CONSTRAINT FALLA CHECK (CODVENTA <> 30)");
        recibo101();
        // Waits for the first end of the timer's task in this test.
        reenviar(1);
        assertTrue(ShadowToast.showedToast("NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO"));
        assertNada();

        servidor("ALTER TABLE FACTURAAFECTADA DROP CONSTRAINT FALLA");
        // The log lines add up over the test, so the second run is awaited by a count of 2.
        reenviar(2);
        assertRecibo101();
    }

    @Test
    public void elHistorialMarcaSoloLoQueElServidorTomoEntero() throws Exception {
        // The same failure as in the timer test, this time through the history screen's button.
        servidor("ALTER TABLE FACTURAAFECTADA ADD CONSTRAINT FALLA CHECK (CODVENTA <> 30)");
        recibo101();
        // A new history screen is built for each click, so the list is read from the local store
        // each time.
        noEnviadas().findViewById(R.id.enviar).performClick();
        assertTrue(ShadowToast.showedToast("NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO"));
        assertNada();

        servidor("ALTER TABLE FACTURAAFECTADA DROP CONSTRAINT FALLA");
        noEnviadas().findViewById(R.id.enviar).performClick();
        assertRecibo101();

        // The duplicate check failing once: nothing sent twice, left unsent
        bd.execSQL("UPDATE COBRANZAS SET ENVIADO = 0");
        // The flag is set before the trigger exists, so the trigger's very first SELECT on
        // COBRANZAS throws.
        FallaUnaVez.fallar = true;
        // H2 creates the trigger class by its name; the test drives it only through the static
        // flag.
        servidor("CREATE TRIGGER FALLA BEFORE SELECT ON COBRANZAS CALL '" + FallaUnaVez.class.getName() + "'");
        noEnviadas().findViewById(R.id.enviar).performClick();
        // Still only the two rows from the earlier send: a failed duplicate check must not lead to
        // inserting the receipt again.
        assertEquals("2", servidor("SELECT COUNT(*) FROM COBRANZAS"));
        // With the check failed, both local rows are left unsent for a later try.
        assertEquals("0,0", local("SELECT GROUP_CONCAT(ENVIADO) FROM COBRANZAS"));
    }

    /** Fails the first SELECT on its table after fallar is set. */
    public static class FallaUnaVez implements org.h2.api.Trigger {
        /**
         * Static because H2 creates its own trigger instance, so the test can reach it only
         * through the class.
         */
        static boolean fallar;

        /**
         * The row arguments are ignored; the trigger only decides whether to throw.
         */
        @Override
        public void fire(java.sql.Connection c, Object[] antes, Object[] despues) throws SQLException {
            if (fallar) {
                // Cleared before throwing, so only one SELECT fails and later ones pass.
                fallar = false;
                throw new SQLException("tiempo agotado");
            }
        }
    }

    /** Issue 7: the receipt e-mail, through GreenMail's SMTP on res/values/correo.xml's 127.0.0.1:3025. */
    @Test
    public void alGuardarSeEnviaElCorreoACadaDestinatario() throws Exception {
        // Recipients are read from this local table when the receipt is saved.
        bd.execSQL("INSERT INTO CORREOSDESTINATARIOS (EMAIL) VALUES ('gerencia@empresa.com'), ('cobros@empresa.com'), ('')");
        // An SMTP server listening on local port 3025, where the app's mail configuration sends.
        GreenMail correo = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        correo.start();
        // The finally block stops the SMTP server even when an assertion fails, so the port is
        // free for later tests.
        try {
            guardarRecibo();
            // One SMTP message to both: GreenMail counts it once however many mailboxes get a copy
            assertTrue(correo.waitForIncomingEmail(60000, 1));
            // Two stored messages, one copy for each of the two mailboxes.
            assertEquals(2, correo.getReceivedMessages().length);
            for (String destino : new String[]{"gerencia@empresa.com", "cobros@empresa.com"}) {
                // Each recipient's inbox is looked up through the user GreenMail created on
                // delivery.
                List<StoredMessage> buzon = correo.getManagers().getImapHostManager()
                        .getInbox(correo.getUserManager().getUserByEmail(destino)).getMessages();
                assertEquals(destino, 1, buzon.size());
                MimeMessage mensaje = buzon.get(0).getMimeMessage();
                assertEquals("RECIBO EMITIDO DESDE VALMORA MOVIL", mensaje.getSubject());
                String cuerpo = (String) mensaje.getContent();
                assertTrue(cuerpo, cuerpo.contains("<strong>Número de comprobante: </strong>101"));
                // The total is the three 50000 payments, 150000, written with a dot as the
                // thousands separator.
                assertTrue(cuerpo, cuerpo.contains("<strong> Monto Total: </strong>150.000"));
                assertTrue(cuerpo, cuerpo.contains("<strong>Nombre del Cliente: </strong>MARIA GOMEZ"));
            }
        } finally {
            // Stopping here releases port 3025, which the next run needs again.
            correo.stop();
        }
    }

    /**
     * The collector's path from CobranzaActivity: Pendiente with its extras, one installment
     * picked, CobranzaDetalle, 50000 cash, a 50000 cheque and a 50000 transfer through the payment-form screens'
     * results, then Guardar and "Si". Returns the receipt screen.
     */
    static CobranzaDetalle guardarRecibo() {
        // The extras CobranzaActivity passes on: collection date, client 7, collector 5, receipt
        // number 101, voucher type 3 and currency 1.
        Intent pendientes = new Intent(RuntimeEnvironment.getApplication(), Pendiente.class)
                .putExtra("feccob", HOY).putExtra("codcliE", "7").putExtra("codcobE", "5")
                .putExtra("LAT", "...").putExtra("LON", "...").putExtra("nomcob", "JUAN PEREZ")
                .putExtra("nomcli", "MARIA GOMEZ").putExtra("Nrorecibo", "101")
                .putExtra("codcomprobante", "3").putExtra("moneda", "1");
        Pendiente pendiente = Robolectric.buildActivity(Pendiente.class, pendientes).setup().get();
        ListView lista = pendiente.findViewById(R.id.lista);
        // Picks the first row of the pending list, installment 1 of sale 30.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        // This button moves on to CobranzaDetalle with the picked installment in the started
        // intent.
        pendiente.findViewById(R.id.imageButton2).performClick();

        // The detail screen is built from the intent Pendiente started, so it gets the same
        // extras.
        CobranzaDetalle detalle = Robolectric.buildActivity(CobranzaDetalle.class,
                shadowOf(pendiente).getNextStartedActivity()).setup().get();
        // Each line lists the values the form's detail screen returns, in the order that form
        // uses; cash, cheque and transfer lines differ in length.
        pagar(detalle, "EFE", "1", "EFE", "GUARANIES", "50000");
        pagar(detalle, "CHE", "2", "CHE", "MARIA GOMEZ", "9", "4455", "30-12-2026", "GUARANIES", "50000");
        pagar(detalle, "TRF", "5", "TRF", "GUARANIES", "50000", "REF 555");

        // Guardar only asks for confirmation; the save runs after the positive button is clicked.
        detalle.findViewById(R.id.guardar).performClick();
        AlertDialog guardar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿ Desea Guardar?", shadowOf(guardar).getMessage().toString());
        guardar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the save posted to the main thread, including starting the sending
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        return detalle;
    }

    /** A payment line as the form list and the form's detail screen return it. */
    static void pagar(CobranzaDetalle detalle, String forma, String... linea) {
        // Opens the payment-form list; its result and the detail screen's result are then handed
        // back by hand.
        detalle.findViewById(R.id.btnforcob).performClick();
        // The form's code comes back under datos, and the screen then starts TipoFormaCobroDetalle
        // for that form.
        shadowOf(detalle).receiveResult(iniciada(detalle, TipoFormaCobro.class), Activity.RESULT_OK,
                new Intent().putExtra("datos", forma));
        // The detail result is a string list under detalle, as the form's detail screen returns
        // it.
        shadowOf(detalle).receiveResult(iniciada(detalle, TipoFormaCobroDetalle.class), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("detalle", new ArrayList<>(Arrays.asList(linea))));
    }

    /** The next activity the screen started of that class (skipping e.g. location settings). */
    static Intent iniciada(Activity activity, Class<?> clase) {
        // Drains the queue of started activities; intents of other classes are used up and dropped
        // on the way.
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(clase.getName())) {
                return intent;
            }
        }
        // Fails the test when the queue empties without a match.
        fail("not started: " + clase.getSimpleName());
        // fail always throws, so this return only satisfies Java's rule that the method returns a
        // value.
        return null;
    }

    /** Runs the timer's resend and waits for its n-th end in this test. */
    private void reenviar(int n) {
        // Builds the timer service with hayEnvio "1", the same extra MainActivity sets when there
        // is something to send.
        Robolectric.buildService(EnviarCobranzaTimer.class, new Intent().putExtra("hayEnvio", "1")).create().startCommand(0, 1);
        // Counts every end logged during this test, so n must be the running total of resends so
        // far.
        esperar(() -> ShadowLog.getLogsForTag("asyntaskCob: ").stream().filter(l -> l.msg.equals("tarea terminada")).count() == n);
    }

    /** The history screen listing today's unsent receipts. */
    private HistorialVentas_Ventas noEnviadas() {
        // Types today's date without dashes and picks filter position 3, then idles so the list
        // loads before it is used.
        HistorialVentas_Ventas historial = Robolectric.buildActivity(HistorialVentas_Ventas.class,
                new Intent(RuntimeEnvironment.getApplication(), HistorialVentas_Ventas.class)).setup().get();
        ((EditText) historial.findViewById(R.id.fecha)).setText(HOY.replace("-", ""));
        ((Spinner) historial.findViewById(R.id.filtro)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        return historial;
    }

    /** Receipt 101 saved offline: paid cash and by transfer, for sale 30. */
    private void recibo101() {
        cobranzaLocal(1, "101", 1, 100000);
        cobranzaLocal(1, "101", 5, 50000);
        bd.execSQL("INSERT INTO DEFINIDOS (CODDEFINIDO, CODCOBRANZA, CODMONEDA, CODFORCOBRO, DESDEFINIDO, IMPORTE) VALUES (1, 1, 1, 5, 'TRANSF 778', 50000)");
        afectadaLocal(1);
    }

    /** Nothing of receipt 101 left on the server, and still unsent. */
    private void assertNada() throws SQLException {
        // One sum over three tables; any leftover row from the receipt makes it non-zero.
        assertEquals("0", servidor("SELECT (SELECT COUNT(*) FROM COBRANZAS) + (SELECT COUNT(*) FROM CAJAFACTURASCREDITO) + (SELECT COUNT(*) FROM DEFINIDOS)"));
        assertEquals("150000.00000", servidor("SELECT SALDOCUOTA FROM FACTURACOBRAR WHERE CODVENTA = 30"));
        assertEquals("0,0", local("SELECT GROUP_CONCAT(ENVIADO) FROM COBRANZAS"));
    }

    /** Receipt 101 whole on the server, its codes starting at 1, and marked sent. */
    private void assertRecibo101() throws SQLException {
        // Codes start at 1 because every server table was empty before the send.
        assertEquals("1|1,1|5", servidor("SELECT LISTAGG(CODCOBRANZA || '|' || CODFORCOBRO, ',') WITHIN GROUP (ORDER BY CODFORCOBRO) FROM COBRANZAS"));
        assertEquals("1|TRANSF 778", servidor("SELECT CODDEFINIDO || '|' || RTRIM(DESDEFINIDO) FROM DEFINIDOS WHERE CODCOBRANZA = 1"));
        assertEquals("1|30", servidor("SELECT CODAFECTADA || '|' || CODVENTA FROM FACTURAAFECTADA WHERE CODCOBRANZA = 1"));
        assertEquals("0.00000", servidor("SELECT SALDOCUOTA FROM FACTURACOBRAR WHERE CODVENTA = 30"));
        assertEquals("1,1", local("SELECT GROUP_CONCAT(ENVIADO) FROM COBRANZAS"));
    }

    /**
     * Waits until the service calls stopSelf, which follows both a successful and a failed send.
     */
    private void enviarServicio(Intent envio) {
        ServiceController<EnviarCobranzaService> servicio =
                Robolectric.buildService(EnviarCobranzaService.class, envio).create().startCommand(0, 1);
        esperar(() -> shadowOf(servicio.get()).isStoppedBySelf());
    }

    /** A receipt's payment row as CobranzaDetalle stores it while offline. */
    private void cobranzaLocal(int codigo, String numero, int forma, int importe) {
        // Binds, in order, the code, payment form, receipt number, amount twice, date, timestamp
        // and date to the placeholders; every other column is fixed and matches the seeded
        // collector 5, client 7 and voucher type 3.
        bd.execSQL("INSERT INTO COBRANZAS VALUES (?,1,1,17,1,1,1,3,5,7,?,?,1,?,?,?,0,1,NULL,1,NULL,?,0,?,150000,0,'...','...',0,0)",
                new Object[]{codigo, forma, numero, importe, importe, HOY, HOY + " 10:00:00", HOY});
    }

    private void afectadaLocal(int codigo) {
        // Links the receipt code to sale 30 for the full 150000 owed.
        bd.execSQL("INSERT INTO FACTURAAFECTADA VALUES (1,1,1,?,1,1,1,30,150000,?)", new Object[]{codigo, HOY + " 10:00:00"});
    }

    /**
     * Returns the first column of the first row, or null when the query returns no row.
     */
    String local(String sql) {
        Cursor c = bd.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Runs statements on the server's database; returns the first column of the last query. */
    String servidor(String... sql) throws SQLException {
        // Uses the server's database connection directly, without the app's protocol, to seed data
        // and check results.
        Statement st = server.h2().createStatement();
        String valor = null;
        for (String s : sql) {
            // Statements that return no result set leave valor unchanged, so the result is the
            // first column of the last query.
            if (st.execute(s)) {
                ResultSet rs = st.getResultSet();
                // An empty result gives null.
                valor = rs.next() ? rs.getString(1) : null;
            }
        }
        st.close();
        return valor;
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on their own threads). */
    static void esperar(BooleanSupplier hecho) {
        // Gives up after 30 seconds of looping.
        long fin = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < fin) {
            // Idling runs the callbacks the background tasks posted to the main thread, such as
            // onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            if (hecho.getAsBoolean()) {
                // A second idle runs callbacks posted by the step that made the condition true,
                // before the test reads any state.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                // Short pause so the background threads can progress between checks.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Reached only when the condition never held within the deadline.
        fail("timed out");
    }
}
