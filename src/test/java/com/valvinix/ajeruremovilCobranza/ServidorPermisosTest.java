/*
 * Exercises three server-backed features under Robolectric: the cap on receipt reprints, the
 * client census that records GPS coordinates, and serial activation at login. Each test starts a
 * TdsServer on a free port and points MainActivity's static connection fields at it. It also keeps
 * sinServidor, a port that was bound and then released, so connecting there fails like an
 * unreachable server. Rows go into the app's SQLite database through SincronizacionTest.local and
 * into the server's database through server(). Tests switch MainActivity.ip between the two
 * addresses partway through to drive the connected and the disconnected branch.
 */
package com.valvinix.ajeruremovilCobranza;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import stubs.sqlserver.TdsServer;

import static com.valvinix.ajeruremovilCobranza.SincronizacionTest.local;
import static com.valvinix.ajeruremovilCobranza.SincronizacionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: reprint permission, client census and serial activation against the SQL Server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServidorPermisosTest {

    /**
     * Created and started anew for each test and stopped in tearDown, so server rows never carry
     * over between tests.
     */
    private TdsServer server;
    /**
     * Both are "host:port" strings in the form MainActivity.ip takes; only conServidor has a
     * listener behind it.
     */
    private String conServidor, sinServidor;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, and getPort reads the chosen one back after
        // start().
        server = new TdsServer(0);
        server.start();
        conServidor = "127.0.0.1:" + server.getPort();
        // Binding port 0 and closing the socket at once yields a port number that nothing listens
        // on afterwards, which the tests use as the "server down" address.
        ServerSocket libre = new ServerSocket(0);
        sinServidor = "127.0.0.1:" + libre.getLocalPort();
        libre.close();
        // These are static fields read by the app's activities, so setting them here points the
        // whole app at the test server; tests may reassign ip later.
        MainActivity.ip = conServidor;
        MainActivity.basedatos = "EMPRESADB";
        MainActivity.usuariobd = "sa";
        MainActivity.passbd = "sa";
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Collects what the app writes to the printer's socket. */
    static class Impresora extends PipedOutputStream {
        final ByteArrayOutputStream recibido = new ByteArrayOutputStream();

        @Override
        public void write(byte[] b, int off, int len) {
            recibido.write(b, off, len);
        }
    }

    /**
     * The receipt starts with IMPRESO = 2, so the first print is the third copy and needs no
     * server, and later copies need the PRINT flag for the collector's user on module 1. The
     * server rows for user 4 and for module 2 grant everything, so they check that only the row
     * for module 1 and user 3 counts.
     */
    @Test
    public void desdeLaCuartaCopiaImprimeSoloConPermisoDelServidor() throws Exception {
        // COBRADOR 7 has NUMCOBRADOR '07', which matches the coduser extra that imprimir passes,
        // and USUARIO 3, the user whose MODULOUSUARIO rows are checked; IMPRESO 2 is the number of
        // copies already made.
        local("INSERT INTO CONFIGURACION (CODCONFIGURACION, DESEMPRESA, RUCCONTRIBUYENTE, DIRECCION, NUMCOBRADOR) VALUES (1, 'AJERURE SA', '80000001-1', 'ASUNCION', '07')",
                "INSERT INTO CLIENTES (CODCLIENTE, NUMCLIENTE, NOMBRE, APELLIDO, NUMCEDULA, RUC) VALUES (5, '100', 'ANA', 'GOMEZ', '1234567', '')",
                "INSERT INTO COBRADOR (CODCOBRADOR, NUMCOBRADOR, USUARIO, DESCOBRADOR) VALUES (7, '07', 3, 'JUAN PEREZ')",
                "INSERT INTO VENTAS (CODVENTA, NUMVENTA, CODCLIENTE, CODMONEDA) VALUES (50, '001-001-0000050', 5, 1)",
                "INSERT INTO TIPOFORMACOBRO (CODFORCOBRO, NUMFORCOBRO, DESFORCOBRO) VALUES (1, 'EFE', 'EFECTIVO')",
                "INSERT INTO COBRANZAS (CODCOBRANZA, CODCLIENTE, CODCOBRADOR, CODFORCOBRO, NUMCOMPROBANTE, IMPORTECOBRO, FECHACOBRO, VUELTOMR, ENVIADO, IMPRESO)"
                        + " VALUES (10, 5, 7, 1, '151', 100000, '20-12-2024', 0, 1, 2)",
                "INSERT INTO FACTURAAFECTADA (CODAFECTADA, CODCOBRANZA, CODVENTA, CODNUMEROCUOTA, IMPORTE) VALUES (1, 10, 50, 1, 100000)");
        // Collector 8 maps to user 4, who has every flag on module 1, and user 3 has every flag on
        // module 2; neither grant may allow the reprint.
        server("INSERT INTO COBRADOR (CODCOBRADOR, NUMCOBRADOR, USUARIO, DESCOBRADOR) VALUES (7, '07', 3, 'JUAN PEREZ'), (8, '08', 4, 'OTRO')",
                "INSERT INTO MODULOS VALUES (1, 'REIMPRIMIR COBRANZA'), (2, 'OTRO MODULO')",
                "INSERT INTO MODULOUSUARIO VALUES (1, 4, 1, 1, 1, 1, 1), (2, 3, 1, 1, 1, 1, 1), (1, 3, 1, 0, 0, 0, 0)");

        // A single bonded device on an enabled adapter gives Impresion a printer to connect to.
        BluetoothDevice t7 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(t7).setName("T7 BT Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(t7));

        // Third copy: no server question
        MainActivity.ip = sinServidor;
        // With IMPRESO at 2 this print is allowed even though ip points at sinServidor, and the
        // stored count rises to 3.
        String ticket = imprimir(t7);
        // The ticket text is used as the failure message; the receipt number comes from
        // NUMCOMPROBANTE and the client is printed surname first.
        assertTrue(ticket, ticket.contains("** RECIBO DE DINERO **") && ticket.contains("Nro: 151") && ticket.contains("CLIENTE: GOMEZ ANA"));
        assertEquals("3", local("SELECT IMPRESO FROM COBRANZAS"));

        // Fourth copy, granted SELECT and PRINT on 'REIMPRIMIR COBRANZA' for the collector's user
        MainActivity.ip = conServidor;
        // PRINT is bracketed so the server reads it as a column name rather than a keyword.
        server("UPDATE MODULOUSUARIO SET [PRINT] = 1 WHERE CODMODULO = 1 AND CODUSUARIO = 3");
        assertTrue(imprimir(t7).contains("Nro: 151"));
        // Each successful print adds one to IMPRESO: 3 becomes 4.
        assertEquals("4", local("SELECT IMPRESO FROM COBRANZAS"));

        // Without PRINT, or with the server down: nothing reaches the printer
        server("UPDATE MODULOUSUARIO SET [PRINT] = 0 WHERE CODMODULO = 1 AND CODUSUARIO = 3");
        // With PRINT revoked, the reachable server and the unreachable one must both print nothing
        // and show the copy-limit toast. Only sinServidor adds the connection-error toast.
        for (String ip : new String[] {conServidor, sinServidor}) {
            MainActivity.ip = ip;
            // Clears toasts from the previous iteration so showedToast checks only this one.
            ShadowToast.reset();
            assertEquals(ip, "", imprimir(t7));
            assertTrue(ip, ShadowToast.showedToast("Solo puede hacer 3 copias, Favor consultar con administración"));
            assertEquals(ip, ip.equals(sinServidor), ShadowToast.showedToast(
                    "Ha ocurrido un inconveniente al conectarse con el servidor, favor \nverifique sus datos!"));
        }
    }

    /**
     * Opens Impresion as CobranzaDetalle.imprimir does, presses Imprimir, leaves with "SI" and
     * returns what reached the printer (each opening gets a new socket, as on a device).
     */
    private String imprimir(BluetoothDevice t7) throws Exception {
        // Clears shadow Bluetooth state left by the previous call before a new Impresora is
        // attached, so recibido holds only this call's output.
        ShadowBluetoothDevice.reset();
        Impresora impresora = new Impresora();
        shadowOf(t7.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).setOutputStream(impresora);
        // The extras "10" and "07" match the seeded COBRANZAS row and the collector number; "0" is
        // passed as the modificar flag.
        Impresion imp = Robolectric.buildActivity(Impresion.class, new Intent(RuntimeEnvironment.getApplication(), Impresion.class)
                .putExtra("codcobranza", "10").putExtra("modificar", "0").putExtra("coduser", "07")).setup().get();
        imp.findViewById(R.id.imprimir).performClick();
        // Leaving raises a confirmation dialog, and its positive button is the "SI" that closes
        // the screen.
        imp.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper so that any printing is done before recibido is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty string means nothing reached the printer socket.
        return impresora.recibido.toString();
    }

    /**
     * Only the local clients have surnames, so the list shows "101  |  LUIS ROJAS". Saving must
     * write coordinates for client 6 alone, on both sides, and only when the server is reachable.
     */
    @Test
    public void elCensoGuardaLaUbicacionDelClienteEnAmbasBases() throws Exception {
        local("INSERT INTO CLIENTES (CODCLIENTE, NUMCLIENTE, NOMBRE, APELLIDO) VALUES (5, '100', 'ANA', 'GOMEZ'), (6, '101', 'LUIS', 'ROJAS')");
        server("INSERT INTO CLIENTES (CODCLIENTE, NUMCLIENTE, NOMBRE) VALUES (5, '100', 'ANA'), (6, '101', 'LUIS')");

        CensoActivity censo = Robolectric.buildActivity(CensoActivity.class, new Intent(RuntimeEnvironment.getApplication(), CensoActivity.class)
                .putExtra("user", "07 - JUAN PEREZ")).setup().get();
        // The activity asks for fine location during setup; the test grants it and delivers the
        // result by hand, as the system would.
        ShadowActivity.PermissionsRequest pedido = shadowOf(censo).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        censo.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // Saving before a client is chosen is rejected.
        censo.findViewById(R.id.guardar).performClick();
        assertEquals("Debe seleccionar un cliente", ShadowToast.getTextOfLatestToast());

        // btncliente → ClientesActivity (coduso 2), pick the second client
        censo.findViewById(R.id.btncliente).performClick();
        Intent buscar = shadowOf(censo).getNextStartedActivityForResult().intent;
        assertEquals(ClientesActivity.class.getName(), buscar.getComponent().getClassName());
        // Client search is opened for a result with coduso 2.
        assertEquals(2, buscar.getIntExtra("coduso", 0));
        ClientesActivity clientes = Robolectric.buildActivity(ClientesActivity.class, buscar).setup().get();
        ListView lista = clientes.findViewById(R.id.ListViewClientes);
        // Clicks list position 1, which must be client 101 as checked below; picking finishes the
        // list screen.
        lista.performItemClick(lista.getAdapter().getView(1, null, lista), 1, lista.getAdapter().getItemId(1));
        assertTrue(clientes.isFinishing());
        // Feeds the list's result back into the census, as onActivityResult would receive it.
        shadowOf(censo).receiveResult(buscar, shadowOf(clientes).getResultCode(), shadowOf(clientes).getResultIntent());
        assertTrue(text(censo, R.id.nomcli), text(censo, R.id.nomcli).startsWith("101  |  LUIS ROJAS"));

        // A GPS fix sent through the shadow LocationManager; idling lets the activity's listener
        // update the latitude field.
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-25.2637);
        aqui.setLongitude(-57.5759);
        aqui.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) censo.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(aqui);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-25.2637", text(censo, R.id.latitud));

        // With the server down, saving is refused and the local table gets no coordinates either:
        // COUNT(GPS_LATITUD) stays 0.
        MainActivity.ip = sinServidor;
        censo.findViewById(R.id.guardar).performClick();
        assertEquals("NO SE ENCUENTRA CONEXIÓN CON EL SERVIDOR", ShadowToast.getTextOfLatestToast());
        assertEquals("0", local("SELECT COUNT(GPS_LATITUD) FROM CLIENTES"));

        MainActivity.ip = conServidor;
        censo.findViewById(R.id.guardar).performClick();
        assertEquals("UBICACION GUARDADA", ShadowToast.getTextOfLatestToast());
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The server keeps the census date as a date compared in yyyy-MM-dd, while the local copy
        // stores it as text whose first 10 characters are dd-MM-yyyy.
        assertEquals("6|-25.2637|-57.5759|" + hoy, server("SELECT CODCLIENTE || '|' || GPS_LATITUD || '|' || GPS_LONGITUD || '|' || CAST(FECGRACENSO AS DATE)"
                + " FROM CLIENTES WHERE GPS_LATITUD IS NOT NULL"));
        // Exactly one row has coordinates on each side, so client 5 was left untouched.
        assertEquals("1", server("SELECT COUNT(*) FROM CLIENTES WHERE GPS_LATITUD IS NOT NULL"));
        assertEquals("6|-25.2637|-57.5759|" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()), local("SELECT CODCLIENTE || '|' || GPS_LATITUD"
                + " || '|' || GPS_LONGITUD || '|' || SUBSTR(FECGRACENSO, 1, 10) FROM CLIENTES WHERE GPS_LATITUD IS NOT NULL"));
        assertEquals("1", local("SELECT COUNT(GPS_LATITUD) FROM CLIENTES"));
    }

    /**
     * No serials are seeded on the server, so an empty input is rejected first and then any serial
     * is rejected. The dialog stays open, bandserial stays 0 and the local ACTIVADO_SERIAL flag
     * stays 0.
     */
    @Test
    public void laActivacionPorSerialRechazaTodoSerial() throws Exception {
        // Launching through the package's launch intent gives LoginActivity the same intent a
        // home-screen start would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        MainActivity.ip = conServidor;   // the first start points it at the company's fixed address

        login.createLoginDialogo();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        EditText serial = dialogo.findViewById(R.id.serial_input);
        dialogo.findViewById(R.id.buttonaceptar).performClick();
        assertEquals("Ingrese un codigo serial", ShadowToast.getTextOfLatestToast());

        // The serial value is arbitrary: with no matching server row the lookup reports that it
        // does not exist.
        serial.setText("AJR-2024-0001");
        dialogo.findViewById(R.id.buttonaceptar).performClick();
        assertEquals("El codigo serial no existe", ShadowToast.getTextOfLatestToast());
        assertTrue(dialogo.isShowing());
        assertEquals(0, login.bandserial);
        assertEquals("0", local("SELECT ACTIVADO_SERIAL FROM CONFIGURACION"));
        assertFalse(ShadowToast.showedToast("CODIGO HABILITADO! BIENVENIDO"));
    }

    /**
     * Runs each statement in order; v keeps the first column of the first row from the last
     * statement that returned a result set, and statements without one leave v unchanged, so null
     * means no row.
     */
    private String server(String... sql) throws SQLException {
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
