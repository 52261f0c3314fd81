/*
 * Tests the main menu reached through a real collector login: its buttons, its navigation drawer
 * and the two settings screens, all against the app's SQLite database. entrar() logs collector 7
 * in, keeps the login-to-menu intent in alMenu and builds MainActivity from it. Every button,
 * drawer item and rebuild starts from that screen, and started intents are consumed with
 * getNextStartedActivity in launch order. Each test first drains the daily sync intent that the
 * first menu entry starts. The connection test also runs a local TDS stub server so
 * MainActivity.ConexionBD can open a live connection with the saved settings.
 */
package com.valvinix.ajeruremovilCobranza;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import stubs.sqlserver.TdsServer;

import static com.valvinix.ajeruremovilCobranza.LoginTest.sql;
import static com.valvinix.ajeruremovilCobranza.LoginTest.valor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the main menu, the drawer and the two settings screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuYAjustesTest {

    /**
     * The intent the login screen used to open the menu. It is kept so MainActivity can be rebuilt
     * later with the same extras.
     */
    private Intent alMenu;

    /**
     * Clears the same statics as the login tests, since the menu sets them too.
     */
    @After
    public void limpiar() {
        MainActivity.bandera = 0;
        MainActivity.ip = null;
    }

    @Test
    public void elMenuMuestraAlUsuarioYAbreSusPantallas() {
        MainActivity main = entrar();
        // The first entry of the day starts the full download.
        Intent diaria = shadowOf(main).getNextStartedActivity();
        assertEquals(Sincronizacion.class.getName(), diaria.getComponent().getClassName());
        // The download turns on all sixteen checkBox1 to checkBox16 extras.
        for (int n = 1; n <= 16; n++) assertTrue("checkBox" + n, diaria.getBooleanExtra("checkBox" + n, false));
        // The entry stores today's date as dd-MM-yyyy in FECHASINCRO. Later entries compare
        // against that value to decide whether to download again.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), valor("SELECT FECHASINCRO FROM CONFIGURACION"));
        assertEquals("Usuario:  7 - JUAN PEREZ", ((TextView) main.findViewById(R.id.user)).getText().toString());

        Intent i = pulsar(main, R.id.cobranzas, CobranzaActivity.class);
        assertEquals("7", i.getStringExtra("coduser"));
        // The cobranzas screen gets the label text with its "Usuario:  " prefix as user. Other
        // screens get it without the prefix.
        assertEquals("Usuario:  7 - JUAN PEREZ", i.getStringExtra("user"));
        CobranzaActivity cobranza = Robolectric.buildActivity(CobranzaActivity.class, i).setup().get();
        assertEquals("JUAN PEREZ", ((TextView) cobranza.findViewById(R.id.nomcob)).getText().toString());
        // The next receipt number is one past ULTIMO for CODCOBRADOR 12: 150 + 1 = 151.
        assertEquals("151", ((TextView) cobranza.findViewById(R.id.nrorecibo)).getText().toString());

        i = pulsar(main, R.id.clientes, ClientesActivity.class);
        assertEquals(1, i.getIntExtra("coduso", 0));
        ClientesActivity clientes = Robolectric.buildActivity(ClientesActivity.class, i).setup().get();
        // Client rows read "NUMCLIENTE  |  NOMBRE APELLIDO"; '40  ' is trimmed to 40.
        assertEquals("40  |  ANA LOPEZ", ((ListView) clientes.findViewById(R.id.ListViewClientes)).getItemAtPosition(0));

        // The products button opens the list in the mode whose tap opens a product's detail.
        assertEquals(1, pulsar(main, R.id.productos, ProductosActivity.class).getIntExtra("coduso", 0));
        // The cobros button starts no activity.
        main.findViewById(R.id.cobros).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // setup() only shows that the sync screen can be built from the menu's intent.
        Robolectric.buildActivity(Sincronizando.class, pulsar(main, R.id.sincro, Sincronizando.class)).setup();

        // From the menu the collectors list only lists: a tap returns nothing.
        i = pulsar(main, R.id.responsa, CobradoresActivity.class);
        // Mode 1 here, against mode 2 from the login screen. That difference is what decides
        // whether a tap returns a selection.
        assertEquals(1, i.getIntExtra("coduso", 0));
        CobradoresActivity cobradores = Robolectric.buildActivity(CobradoresActivity.class, i).setup().get();
        ListView filas = (ListView) cobradores.findViewById(R.id.ListViewCobradores);
        assertEquals("7  |  JUAN PEREZ", filas.getItemAtPosition(0));
        filas.performItemClick(filas.getAdapter().getView(0, null, filas), 0, 0);
        // In this mode a tap neither finishes the list nor sets a result.
        assertFalse(cobradores.isFinishing());

        i = pulsar(main, R.id.historial, HistorialVentas.class);
        assertEquals("7", i.getStringExtra("coduser"));
        assertEquals("7 - JUAN PEREZ", i.getStringExtra("user"));
        Robolectric.buildActivity(HistorialVentas.class, i).setup();

        // Entering again the same day starts no download; on a later day it does.
        MainActivity.bandera = 0;
        Robolectric.buildActivity(MainActivity.class, alMenu).setup();
        // The intent queue read through main also sees what the rebuilt screen started. Empty
        // means today's FECHASINCRO stopped the download.
        assertNull(shadowOf(main).getNextStartedActivity());
        // An older FECHASINCRO makes the next entry count as a later day.
        sql("UPDATE CONFIGURACION SET FECHASINCRO = '01-01-2020'");
        MainActivity.bandera = 0;
        Robolectric.buildActivity(MainActivity.class, alMenu).setup();
        assertEquals(Sincronizacion.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cadaItemDelCajonAbreSuPantallaOPagina() {
        MainActivity main = entrar();
        // Drains the daily download intent so that cajon reads the drawer's own launch.
        shadowOf(main).getNextStartedActivity();

        Intent i = cajon(main, R.id.menu_ajuste, Configuraciones.class);
        assertEquals("7 - JUAN PEREZ|7", i.getStringExtra("user") + "|" + i.getStringExtra("coduser"));
        i = cajon(main, R.id.menu_admin, ConfigAvanzada.class);
        assertEquals("7 - JUAN PEREZ|7", i.getStringExtra("user") + "|" + i.getStringExtra("coduser"));

        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.menu_geo, 0);
        ShadowActivity.IntentForResult censo = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CensoActivity.class.getName(), censo.intent.getComponent().getClassName());
        assertEquals(0, censo.requestCode);
        CensoActivity pantalla = Robolectric.buildActivity(CensoActivity.class, censo.intent).setup().get();
        assertEquals("Usuario:  7 - JUAN PEREZ", ((TextView) pantalla.findViewById(R.id.usuario)).getText().toString());

        // Politica, Manual and Acercade are fragments placed in content_frame, not separate
        // activities.
        assertTrue(pagina(main, R.id.menu_politica, R.string.politica_texto) instanceof Politica);
        assertTrue(pagina(main, R.id.menu_manual, R.string.manual_texto) instanceof Manual);
        Fragment acerca = pagina(main, R.id.menu_acerca, R.string.acercade_texto);
        assertTrue(acerca instanceof Acercade);
        // The about page fills its version view at run time, and the test only checks that it
        // contains "1.0".
        assertTrue(((TextView) acerca.getView().findViewById(R.id.version)).getText().toString().contains("1.0"));
    }

    @Test
    public void losDatosDeLaEmpresaSeGuardanYSeVuelvenAMostrar() {
        MainActivity main = entrar();
        shadowOf(main).getNextStartedActivity();
        Intent i = cajon(main, R.id.menu_ajuste, Configuraciones.class);

        Configuraciones ajustes = Robolectric.buildActivity(Configuraciones.class, i).setup().get();
        ((EditText) ajustes.findViewById(R.id.desempresa)).setText("AJERURE S.A.");
        ((EditText) ajustes.findViewById(R.id.ruccontribuyente)).setText("80012345-6");
        ((EditText) ajustes.findViewById(R.id.direccion)).setText("AVDA. ESPANA 123");
        // Saving shows "Datos guardados", finishes the screen and writes the three fields to the
        // single CONFIGURACION row.
        ajustes.findViewById(R.id.guardar).performClick();
        assertEquals("Datos guardados", ShadowToast.getTextOfLatestToast());
        assertTrue(ajustes.isFinishing());
        assertEquals("AJERURE S.A.|80012345-6|AVDA. ESPANA 123",
                valor("SELECT DESEMPRESA||'|'||RUCCONTRIBUYENTE||'|'||DIRECCION FROM CONFIGURACION"));

        // A new screen built from the same intent must load the stored values back into its
        // fields.
        ajustes = Robolectric.buildActivity(Configuraciones.class, i).setup().get();
        assertEquals("AJERURE S.A.", texto(ajustes, R.id.desempresa));
        assertEquals("80012345-6", texto(ajustes, R.id.ruccontribuyente));
        assertEquals("AVDA. ESPANA 123", texto(ajustes, R.id.direccion));
    }

    @Test
    public void laConexionGuardadaEsLaQueUsaLaSiguienteConexion() throws Exception {
        MainActivity main = entrar();
        shadowOf(main).getNextStartedActivity();
        Intent i = cajon(main, R.id.menu_admin, ConfigAvanzada.class);
        // Port 0 lets the system pick a free port, which getPort() reports once the server has
        // started.
        TdsServer servidor = new TdsServer(0);
        servidor.start();
        try {
            ConfigAvanzada avanzada = Robolectric.buildActivity(ConfigAvanzada.class, i).setup().get();
            // The advanced screen first shows the DIRECCIONIP held in CONFIGURACION before any
            // edit.
            assertEquals("203.0.113.10", texto(avanzada, R.id.direccionip));
            String direccion = "127.0.0.1:" + servidor.getPort();
            ((EditText) avanzada.findViewById(R.id.direccionip)).setText(direccion);
            ((EditText) avanzada.findViewById(R.id.instanciasql)).setText("EMPRESADB");
            ((EditText) avanzada.findViewById(R.id.usuariosql)).setText("cobranza");
            ((EditText) avanzada.findViewById(R.id.passsql)).setText("clave");
            avanzada.findViewById(R.id.guardar).performClick();
            assertEquals("Datos guardados", ShadowToast.getTextOfLatestToast());
            assertTrue(avanzada.isFinishing());
            // All four connection fields are saved as typed, including the port joined to the
            // address with ':'.
            assertEquals(direccion + "|EMPRESADB|cobranza|clave",
                    valor("SELECT DIRECCIONIP||'|'||INSTANCIASQL||'|'||USUARIOSQL||'|'||PASSSQL FROM CONFIGURACION"));

            avanzada = Robolectric.buildActivity(ConfigAvanzada.class, i).setup().get();
            assertEquals(direccion, texto(avanzada, R.id.direccionip));
            assertEquals("EMPRESADB", texto(avanzada, R.id.instanciasql));
            assertEquals("cobranza", texto(avanzada, R.id.usuariosql));
            assertEquals("clave", texto(avanzada, R.id.passsql));

            // ConexionBD is called on a plain new MainActivity, without Robolectric's lifecycle.
            // It reads the saved settings and must return a connection that can query COBRADOR on
            // the stub.
            vivo(new MainActivity().ConexionBD());
            // The next start of the app reads the saved connection again.
            MainActivity.ip = null;
            LoginTest.iniciar();
            vivo(new MainActivity().ConexionBD());
        } finally {
            // The stub server is stopped even when an assertion fails, so its port and thread do
            // not leak into other tests.
            servidor.stop();
        }
    }

    @Test
    public void alCerrarElMenuSuRelojDeReenvioSeDetiene() {
        LoginTest.iniciar();
        // One unsent COBRANZAS row, which is the case where opening the menu starts the resend
        // service.
        sql("INSERT INTO COBRANZAS (CODCOBRANZA, CODFORCOBRO, ENVIADO) VALUES (1, 1, 0)");
        // A bare intent with user "admin" is enough to open the menu, with no login screen in
        // between.
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("user", "admin")).setup();
        Application app = RuntimeEnvironment.getApplication();
        // Consumes the service start made at menu creation, so the final check sees only later
        // starts.
        assertEquals(EnviarCobranzaTimer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Runs the menu through pause, stop and destroy, where the resend clock is expected to
        // stop.
        menu.pause().stop().destroy();
        // Advances the main looper's clock by 11 minutes. Any restart still posted there would run
        // and show up as a started service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Logs collector 7 in through the login screen and opens the main screen with its intent. */
    private MainActivity entrar() {
        // Seeds receipt 150 for CODCOBRADOR 12 and one client, looks up code 7 with Enter and logs
        // in. The menu then opens as collector "7 - JUAN PEREZ".
        LoginActivity login = LoginTest.iniciar();
        LoginTest.sembrarCobradores();
        sql("INSERT INTO NUMERORECIBO (CODCOBRADOR, ULTIMO) VALUES (12, 150)",
                "INSERT INTO CLIENTES (CODCLIENTE, NUMCLIENTE, NOMBRE, APELLIDO) VALUES (5, '40  ', 'ANA', 'LOPEZ')");
        EditText codcob = (EditText) login.findViewById(R.id.codcob);
        codcob.setText("7");
        LoginTest.enter(codcob);
        LoginTest.ingresar(login);
        alMenu = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, alMenu).setup().get();
    }

    /**
     * Clicks a menu button, takes the next started intent and checks which screen it targets.
     * Extras are left to the caller.
     */
    private static Intent pulsar(MainActivity main, int boton, Class<? extends Activity> pantalla) {
        main.findViewById(boton).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(pantalla.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Same as pulsar, but fires a drawer menu item through the NavigationView menu instead of
     * clicking a view.
     */
    private static Intent cajon(MainActivity main, int item, Class<? extends Activity> pantalla) {
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(item, 0);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(pantalla.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Opens a drawer page and checks it shows its text from the resources. */
    private static Fragment pagina(MainActivity main, int item, int texto) {
        // The idle() is needed so the fragment transaction commits before content_frame is read.
        // The item must also end up checked in the drawer.
        NavigationView cajon = (NavigationView) main.findViewById(R.id.navview);
        cajon.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cajon.getMenu().findItem(item).isChecked());
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ArrayList<View> vistas = new ArrayList<View>();
        // The page counts as shown when some view in the fragment contains the resource string.
        f.getView().findViewsWithText(vistas, main.getString(texto), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(vistas.isEmpty());
        return f;
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Asserts the connection is non-null and answers a COUNT on COBRADOR, then closes it so the
     * stub server sees no open client.
     */
    private static void vivo(Connection conexion) throws Exception {
        assertNotNull(conexion);
        ResultSet rs = conexion.createStatement().executeQuery("SELECT COUNT(*) FROM COBRADOR");
        assertTrue(rs.next());
        conexion.close();
    }
}
