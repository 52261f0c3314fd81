/*
 * Drives the login screen through Robolectric against the app's real SQLite database. The tests
 * cover first start, the collector lookup by code or through the collectors list, collector login
 * and admin login. The static helpers at the bottom (iniciar, sembrarCobradores, enter, ingresar,
 * sql, valor) are reused by the menu tests, so both files share one way of launching and seeding.
 * Each helper opens and closes its own database handle, so assertions always read what the app
 * committed.
 */
package com.valvinix.ajeruremovilCobranza;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: first start, finding the collector by code or in the list, and logging in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * MainActivity.bandera and MainActivity.ip are static, so they would carry over into the next
     * test run in the same sandbox. Putting them back to 0 and null keeps each test independent.
     */
    @After
    public void limpiar() {
        MainActivity.bandera = 0;
        MainActivity.ip = null;
    }

    @Test
    public void elPrimerInicioCreaLaBaseYSuFilaDeConfiguracion() {
        // The database file must not exist yet. That proves the launch below is what creates it.
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("AjerureDB").exists());
        iniciar();
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("AjerureDB").exists());
        // The row is concatenated with '|' so one assertion checks the row count and four columns
        // together. RTRIM strips the padding of char-typed columns. For example, 'sa ' becomes
        // "sa".
        assertEquals("1|0|admin|admin|sa", valor("SELECT COUNT(*)||'|'||ACTIVADO_SERIAL||'|'||RTRIM(USUARIO)||'|'"
                + "||PASSUSUARIO||'|'||RTRIM(USUARIOSQL) FROM CONFIGURACION WHERE CODCONFIGURACION = 1"));
        // The next start finds the database: it reads the row and adds no second one.
        sql("UPDATE CONFIGURACION SET DIRECCIONIP = '127.0.0.1:1433'");
        // A second launch on the same files takes the "database exists" path.
        iniciar();
        assertEquals("1", valor("SELECT COUNT(*) FROM CONFIGURACION"));
        // The login start copies DIRECCIONIP into the static MainActivity.ip, which is how the
        // edited address shows up here.
        assertEquals("127.0.0.1:1433", MainActivity.ip);
    }

    @Test
    public void elCobradorSeBuscaPorCodigoOEnLaLista() throws InterruptedException {
        LoginActivity login = iniciar();
        sembrarCobradores();
        EditText codcob = (EditText) login.findViewById(R.id.codcob);
        TextView nomcob = (TextView) login.findViewById(R.id.nomcob);

        codcob.setText("7");
        // The lookup runs on the Enter key, not on text change. Until then nomcob is unchanged.
        enter(codcob);
        // The stored NUMCOBRADOR is '7    ' and DESCOBRADOR is 'JUAN PEREZ   ', so the match
        // ignores the padding and the shown name is trimmed.
        assertEquals("JUAN PEREZ", nomcob.getText().toString());
        // A found code opens nothing. The list is only requested when the lookup fails.
        assertNull(shadowOf(login).getNextStartedActivity());

        codcob.setText("99");
        enter(codcob);
        // An unknown code clears the field, resets the name to the placeholder, shows the toast
        // and then opens the list for a result. All four happen in one Enter.
        assertEquals("", codcob.getText().toString());
        assertEquals("...", nomcob.getText().toString());
        assertEquals("No existe Cobrador con el codigo ingresado", ShadowToast.getTextOfLatestToast());
        pedidoDeLista(login);

        // The search button asks for the same list with the same mode and request code as the
        // failed lookup.
        login.findViewById(R.id.buscar).performClick();
        ShadowActivity.IntentForResult pedido = pedidoDeLista(login);

        // The list opened with Login's own intent: searching narrows it, and a tap returns the number.
        CobradoresActivity lista = Robolectric.buildActivity(CobradoresActivity.class, pedido.intent).setup().get();
        ListView filas = (ListView) lista.findViewById(R.id.ListViewCobradores);
        // Both seeded collectors are shown before any filter text.
        assertEquals(2, filas.getCount());
        ((EditText) lista.findViewById(R.id.buscob)).setText("maria");
        // The filter may apply asynchronously. The loop idles the main looper and sleeps 10 ms up
        // to 100 times (about one second) until one row is left, so a slow filter fails the next
        // assertion instead of hanging.
        for (int i = 0; i < 100 && filas.getCount() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Rows read "NUM  |  NAME" with the padding trimmed, and the filter matched "maria"
        // against "MARIA GOMEZ" regardless of case.
        assertEquals("15  |  MARIA GOMEZ", filas.getItemAtPosition(0));
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        filas.performItemClick(filas.getAdapter().getView(0, null, filas), 0, 0);
        assertTrue(lista.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lista).getResultCode());
        // Robolectric does not pass the result back on its own, so the list's result code and
        // intent are handed to the login screen by hand.
        shadowOf(login).receiveResult(pedido.intent, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        assertEquals("15", codcob.getText().toString());
        assertEquals("MARIA GOMEZ", nomcob.getText().toString());
    }

    @Test
    public void ingresarConCobradorAbreElMenuYPreparaSusRecibos() {
        LoginActivity login = iniciar();
        sembrarCobradores();
        // NUMERORECIBO is keyed by CODCOBRADOR. Collector number 7 has CODCOBRADOR 12, so his last
        // receipt is 150. The 900 row belongs to CODCOBRADOR 3 and must not be picked. Two of the
        // three COBRANZAS rows have ENVIADO = 0.
        sql("INSERT INTO NUMERORECIBO (CODCOBRADOR, ULTIMO) VALUES (3, 900)",
                "INSERT INTO NUMERORECIBO (CODCOBRADOR, ULTIMO) VALUES (12, 150)",
                "INSERT INTO COBRANZAS (CODCOBRANZA, CODFORCOBRO, ENVIADO) VALUES (1, 1, 0)",
                "INSERT INTO COBRANZAS (CODCOBRANZA, CODFORCOBRO, ENVIADO) VALUES (2, 1, 1)",
                "INSERT INTO COBRANZAS (CODCOBRANZA, CODFORCOBRO, ENVIADO) VALUES (3, 1, 0)");
        EditText codcob = (EditText) login.findViewById(R.id.codcob);
        codcob.setText("7");
        enter(codcob);
        ingresar(login);

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The user extra joins the trimmed number and name as "7 - JUAN PEREZ".
        assertEquals("7 - JUAN PEREZ", main.getStringExtra("user"));
        assertEquals("7", main.getStringExtra("coduser"));
        assertTrue(login.isFinishing());
        // Login writes the collector number and the last receipt of CODCOBRADOR 12 into
        // CONFIGURACION: 150, not 900.
        assertEquals("7|150", valor("SELECT RTRIM(NUMCOBRADOR)||'|'||RTRIM(INICIOFACTURA) FROM CONFIGURACION"));
        // The count 2 comes from the two COBRANZAS rows with ENVIADO = 0. The one with ENVIADO = 1
        // is not counted.
        assertEquals("Hay 2 Recibos pendientes a Enviar, Favor verificar ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminEntraYLosCamposVaciosSeRechazan() {
        LoginActivity login = iniciar();
        sembrarCobradores();
        EditText user = (EditText) login.findViewById(R.id.user);
        EditText pass = (EditText) login.findViewById(R.id.pass);

        // With every field empty, login is refused with the generic toast.
        ingresar(login);
        assertEquals("Hay parametros vacios", ShadowToast.getTextOfLatestToast());
        // A code typed but not looked up (no name shown) and a wrong password are refused too.
        ((EditText) login.findViewById(R.id.codcob)).setText("7");
        user.setText("admin");
        pass.setText("1234");
        // The toast is reset so the next assertion can only pass if this click shows the toast
        // again.
        ShadowToast.reset();
        ingresar(login);
        assertEquals("Hay parametros vacios", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The login screen stays open after a refusal.
        assertFalse(login.isFinishing());
        // The account is the one kept in CONFIGURACION.
        sql("UPDATE CONFIGURACION SET PASSUSUARIO = '4321'");
        pass.setText("admin");
        ingresar(login);
        // With PASSUSUARIO changed to 4321, the old "admin" password no longer opens the menu.
        assertNull(shadowOf(login).getNextStartedActivity());
        sql("UPDATE CONFIGURACION SET PASSUSUARIO = 'admin'");

        // User "admin" and password "admin" now match CONFIGURACION. The code field still holds an
        // unlooked-up "7", and the admin login still goes through.
        pass.setText("admin");
        ingresar(login);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // For admin the user extra is just "admin", with no collector number.
        assertEquals("admin", main.getStringExtra("user"));
        assertTrue(login.isFinishing());
        // Admin login leaves NUMCOBRADOR unset; IFNULL turns a NULL into "".
        assertEquals("", valor("SELECT IFNULL(NUMCOBRADOR, '') FROM CONFIGURACION"));
    }

    /**
     * Starts LoginActivity with the real launcher intent and runs it through setup(), the same way
     * a cold start does.
     */
    static LoginActivity iniciar() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    /** Collectors as the sync stores them from SQL Server's char columns. */
    static void sembrarCobradores() {
        // The values are padded like SQL Server char columns, and CODCOBRADOR differs from
        // NUMCOBRADOR (12 for 7, 3 for 15). Tests therefore catch both missing trims and lookups
        // by the wrong key.
        sql("INSERT INTO COBRADOR (CODCOBRADOR, NUMCOBRADOR, DESCOBRADOR) VALUES (12, '7    ', 'JUAN PEREZ   ')",
                "INSERT INTO COBRADOR (CODCOBRADOR, NUMCOBRADOR, DESCOBRADOR) VALUES (3, '15   ', 'MARIA GOMEZ  ')");
    }

    static void enter(View campo) {
        // Only ACTION_DOWN is sent. That is the event the Enter lookup responds to in these tests.
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static void ingresar(Activity login) {
        ArrayList<View> boton = new ArrayList<View>();
        // The button is found by its "Ingresar" text, which needs no view id. FIND_VIEWS_WITH_TEXT
        // matches any view whose text contains it, and the first match is clicked.
        login.getWindow().getDecorView().findViewsWithText(boton, "Ingresar", View.FIND_VIEWS_WITH_TEXT);
        boton.get(0).performClick();
    }

    /**
     * Takes the next for-result launch and checks it is the collectors list in mode 2 with request
     * code 1. This is the pairing whose item tap returns the selection to the login screen.
     */
    private static ShadowActivity.IntentForResult pedidoDeLista(LoginActivity login) {
        ShadowActivity.IntentForResult pedido = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(CobradoresActivity.class.getName(), pedido.intent.getComponent().getClassName());
        assertEquals(2, pedido.intent.getIntExtra("coduso", 0));
        assertEquals(1, pedido.requestCode);
        return pedido;
    }

    static void sql(String... sentencias) {
        // A fresh helper is opened on the app's database for each call and closed after all
        // statements, so the app sees the changes on its next read.
        SQLiteDatabase bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String s : sentencias) bd.execSQL(s);
        bd.close();
    }

    /**
     * Returns the first column of the first row as text, or null when the query returns no rows.
     */
    static String valor(String consulta) {
        SQLiteDatabase bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = bd.rawQuery(consulta, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        bd.close();
        return v;
    }
}
