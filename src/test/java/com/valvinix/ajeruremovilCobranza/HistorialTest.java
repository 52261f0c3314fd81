/*
 * Robolectric tests drive the collection-history screens (sales list, detail, summary and
 * notifications), the receipt reprint, and the product and currency lookups against the app's
 * local SQLite database. Before each test, sembrar inserts reference rows directly and adds three
 * receipts through AjerureSQLite's insert methods. Each test opens a screen the way the previous
 * screen starts it: it takes the next started Intent and builds that activity with it. Helpers
 * type into the fecha mask, pick spinner filters, press dialog buttons and read adapter items as
 * strings, idling the main looper after each step. Printing is captured by an ImpresoraT7 whose
 * recibido stream holds the bytes sent.
 */
package com.valvinix.ajeruremovilCobranza;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.valvinix.ajeruremovilCobranza.SincronizacionTest.local;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

    /**
     * Both dates use the dd-MM-yyyy form the rows store. DIA holds two receipts and OTRO holds one
     * unsent receipt, so a filter that ignores the date sees three.
     */
    private static final String DIA = "05-03-2024", OTRO = "04-03-2024";

    @Before
    public void sembrar() {
        // Runs before every test, so each test starts from the same rows. The screens are expected
        // to trim the padding: NOMBRE "JUAN    " is later read as "JUAN".
        SQLiteDatabase bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Reference rows as the synchronisation copies them from SQL Server (char columns padded).
        fila(bd, "CONFIGURACION", "CODCONFIGURACION", 1, "DESEMPRESA", "Empresa Demo S.A.", "RUCCONTRIBUYENTE", "80000001-1", "DIRECCION", "Calle 1");
        // Client 5 and collector 3 are the codes recibo passes to InsertCobranzaCab, so every
        // seeded receipt resolves to JUAN PEREZ and CARLOS GOMEZ.
        fila(bd, "CLIENTES", "CODCLIENTE", 5, "NUMCLIENTE", "500", "NOMBRE", "JUAN    ", "APELLIDO", "PEREZ   ", "NUMCEDULA", "1234567", "RUC", "");
        fila(bd, "COBRADOR", "CODCOBRADOR", 3, "NUMCOBRADOR", "10   ", "DESCOBRADOR", "CARLOS GOMEZ   ");
        fila(bd, "TIPOFORMACOBRO", "CODFORCOBRO", 1, "NUMFORCOBRO", "EFE  ", "DESFORCOBRO", "EFECTIVO   ");
        // Form code 3 is the one recibo treats as a card payment and gives a TIPOTARJETA row.
        fila(bd, "TIPOFORMACOBRO", "CODFORCOBRO", 3, "NUMFORCOBRO", "TAR  ", "DESFORCOBRO", "TARJETA    ");
        fila(bd, "TIPOTARJETA", "CODTARJETA", 2, "DESTARJETA", "VISA   ");
        fila(bd, "VENTAS", "CODVENTA", 100, "NUMVENTA", "FC-0100", "CODCLIENTE", 5, "CODMONEDA", 1, "TOTAL", 1000000);
        // The handle is closed before recibo opens its own AjerureSQLite helper.
        bd.close();
        // Receipts as CobranzaDetalle.Grabar2 keeps them: one COBRANZAS row per payment form, its
        // CAJAFACTURASCREDITO row, the card for a card payment and the affected invoice. Sent ones carry ENVIADO 1.
        recibo("1", "0000101", DIA, "1", "150000", "1", "150000");
        // Receipt 2 is unsent and split into 200000 cash plus 50000 card, giving two COBRANZAS
        // rows that share number 0000102.
        recibo("2", "0000102", DIA, "0", "250000", "1", "200000", "3", "50000");
        // Receipt 3 is unsent and dated OTRO, so it only appears where the date is not applied.
        recibo("3", "0000090", OTRO, "0", "80000", "1", "80000");
    }

    @Test
    public void ventasListaLosRecibosDeLaFechaPorFiltroYEnviarSoloParaNoEnviadas() throws Exception {
        HistorialVentas h = historial();
        // The button is found by its label, since the test does not reference its id.
        boton(h, "Ventas").performClick();
        HistorialVentas_Ventas v = abrir(h, HistorialVentas_Ventas.class);
        View enviar = v.findViewById(R.id.enviar);

        // Only digits are typed; the mask adds the dashes, so "05032024" reads back as DIA.
        escribirFecha(v, "05032024");
        assertEquals(DIA, texto(v, R.id.fecha));
        // Option 1 lists every receipt of the date, one line each, with the ENVIADO flag and the
        // total in dot thousands. Receipt 2 appears once despite its two payment rows.
        assertEquals(Arrays.asList("0000101  |  1  |  150.000  |  05-03-2024", "0000102  |  0  |  250.000  |  05-03-2024"), filtrar(v, 1));
        assertEquals(View.INVISIBLE, enviar.getVisibility());
        // Option 2 keeps only the sent receipt.
        assertEquals(Arrays.asList("0000101  |  1  |  150.000  |  05-03-2024"), filtrar(v, 2));
        assertEquals(View.INVISIBLE, enviar.getVisibility());
        // Option 3 keeps only unsent receipts, and only this option, when it finds rows, shows the
        // enviar button.
        assertEquals(Arrays.asList("0000102  |  0  |  250.000  |  05-03-2024"), filtrar(v, 3));
        assertEquals(View.VISIBLE, enviar.getVisibility());
        // Option 4 ignores the date, so OTRO's receipt joins the two of DIA.
        List<String> todas = filtrar(v, 4);
        assertEquals(3, todas.size());
        assertTrue(todas.contains("0000090  |  0  |  80.000  |  04-03-2024"));
        assertEquals(View.INVISIBLE, enviar.getVisibility());

        // A new date hides the button; a date with nothing unsent does not show it.
        filtrar(v, 3);
        escribirFecha(v, "06032024");
        assertEquals(View.INVISIBLE, enviar.getVisibility());
        assertTrue(filtrar(v, 3).isEmpty());
        assertEquals(View.INVISIBLE, enviar.getVisibility());

        // Today as a 31st: a short month still caps the day at its own last day.
        hoyDia31(v);
        // Day 30 does not exist in February 2023, so with today set to the 31st the mask caps it
        // at 28.
        escribirFecha(v, "30022023");
        assertEquals("28-02-2023", texto(v, R.id.fecha));
    }

    @Test
    public void detalleCuentaYSumaVerificarReabreElReciboLoImprimeYVuelve() {
        HistorialVentas h = historial();
        boton(h, "Detalles").performClick();
        HistorialVentas_Detalle d = abrir(h, HistorialVentas_Detalle.class);

        escribirFecha(d, "05032024");
        assertEquals(2, filtrar(d, 1).size());
        // Count and sum of the listed receipts: 150000 + 250000 = 400.000.
        assertEquals("Cant.: 2", texto(d, R.id.ttlinf2));
        assertEquals("400.000", texto(d, R.id.txttotal2));
        assertEquals(Arrays.asList("0000102  |  0  |  250.000  |  05-03-2024"), filtrar(d, 3));
        assertEquals("Cant.: 1", texto(d, R.id.ttlinf2));
        assertEquals("250.000", texto(d, R.id.txttotal2));

        ListView lista = d.findViewById(R.id.lista);
        // After filter 3, position 0 is receipt 0000102.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        // Verificar is the negative button of the long-click dialog.
        pulsar(DialogInterface.BUTTON_NEGATIVE, "Verificar");
        Intent reabrir = shadowOf(d).getNextStartedActivity();
        assertEquals(CobranzaDetalle.class.getName(), reabrir.getComponent().getClassName());
        assertTrue(d.isFinishing());
        // The receipt code comes from the row, and coduser is the "10" handed to HistorialVentas.
        assertEquals("2", reabrir.getStringExtra("codcobranza"));
        assertEquals("10", reabrir.getStringExtra("coduser"));

        CobranzaDetalle c = Robolectric.buildActivity(CobranzaDetalle.class, reabrir).setup().get();
        // The reopened receipt is marked HISTORIAL, and names are trimmed and shown surname first.
        assertEquals("HISTORIAL", texto(c, R.id.textView20));
        assertEquals("PEREZ JUAN", texto(c, R.id.nomcli));
        assertEquals("CARLOS GOMEZ", texto(c, R.id.nomcob));
        // One cart line per payment form of receipt 2: 200.000 cash and 50.000 card.
        assertEquals(Arrays.asList("0000102 | EFECTIVO | 200.000 | ", "0000102 | TARJETA | 50.000 | "), filas(c.findViewById(R.id.carrito)));
        Button imprimir = c.findViewById(R.id.guardar);
        // In this mode the save button reads Imprimir instead of saving.
        assertEquals("Imprimir", imprimir.getText().toString());
        imprimir.performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE, "SI");
        Intent impresion = shadowOf(c).getNextStartedActivity();
        assertEquals(Impresion.class.getName(), impresion.getComponent().getClassName());
        // modificar "1" tells Impresion it is a reprint.
        assertEquals("1", impresion.getStringExtra("modificar"));
        Impresion imp = Robolectric.buildActivity(Impresion.class, impresion).setup().get();
        assertEquals("Nro: 0000102", texto(imp, R.id.comprobante));
        assertEquals("PEREZ JUAN", texto(imp, R.id.cliente));
        // The printed total adds both forms: 200000 + 50000 = 250.000.
        assertEquals("TOTAL : Gs 250.000   ", texto(imp, R.id.total));

        // Back from the reopened receipt goes to the list again, with the collector's code.
        CobranzaDetalle otra = Robolectric.buildActivity(CobranzaDetalle.class, reabrir).setup().get();
        otra.onBackPressed();
        // Back starts HistorialVentas_Detalle; abrir checks the class.
        HistorialVentas_Detalle vuelta = abrir(otra, HistorialVentas_Detalle.class);
        assertTrue(otra.isFinishing());
        assertEquals("10", vuelta.codUser);
    }

    @Test
    public void resumenMuestraTotalesYPendientesEImprimeEn24Columnas() throws Exception {
        HistorialVentas h = historial();
        boton(h, "Resumen").performClick();
        HistorialVentas_Resumen r = abrir(h, HistorialVentas_Resumen.class);
        // The date starts as today, and printing stays disabled until Consultar is pressed.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), texto(r, R.id.fecha));
        assertFalse(r.findViewById(R.id.btnImprimir).isEnabled());

        escribirFecha(r, "05032024");
        boton(r, "Consultar").performClick();
        // Rows are tab-aligned, one per receipt number, so the split receipt 2 shows once with its
        // full 250.000.
        assertEquals(Arrays.asList("\t\t\t0000101\t\t\t\t\t\t\t\t\t150.000", "\t\t\t0000102\t\t\t\t\t\t\t\t\t250.000"), filas(r.findViewById(R.id.lista)));
        // Per-form sums keep the padded descriptions: cash 150000 + 200000 = 350.000, card 50.000.
        assertEquals("EFECTIVO   \nTARJETA    \n", texto(r, R.id.fcdescrip));
        assertEquals("350.000\n50.000\n", texto(r, R.id.fcmonto));
        assertEquals("Total: 400.000", texto(r, R.id.totalresumen));
        // "1 de 2" counts the date's receipts. Pending lists unsent ones: the date's own with its
        // amount, and other dates' with their date.
        assertEquals(" Recibos enviados: 1 de 2\n Recibo(s) Pendiente(s) \n0000102\t\t\t\t\t\t\t\t\t250.000\n"
                + "0000090\t\t\t\t\t\t\t\t\t04-03-2024\n", texto(r, R.id.envdesc));
        assertTrue(r.findViewById(R.id.btnImprimir).isEnabled());

        // The printer double exists before the click so the print reaches its socket and stream.
        ImpresoraT7 t7 = new ImpresoraT7();
        BluetoothSocket socket = t7.socket;
        ByteArrayOutputStream recibido = t7.recibido;

        r.findViewById(R.id.btnImprimir).performClick();
        List<String> ticket = Arrays.asList(recibido.toString().split("\n"));
        // Each line fits 24 columns. For example, "0000101" (7) plus 10 spaces plus "150.000" (7)
        // makes 24.
        for (String linea : new String[]{"**RESUMEN DE COBRANZAS**", "FECHA : 05-03-2024", "RECIBO             MONTO",
                "0000101          150.000", "0000102          250.000", "      TOTAL : Gs 400.000", "   EFECTIVO   350.000",
                "    TARJETA   50.000", "======================== Recibos enviados: 1 de 2", " Recibo(s) Pendiente(s) ",
                "0000090       04-03-2024", "      - - - - - - -              CARLOS"}) {
            // The message includes the whole printout, so a failure shows what was sent.
            assertTrue(linea + " in\n" + recibido, ticket.contains(linea));
        }
        // The summary print closes the socket once it is done.
        assertFalse(socket.isConnected());
    }

    @Test
    public void detalleMuestraCentavosAbreUnReciboSinFacturaYNoPasaDelFinDeMes() throws Exception {
        // A fractional amount tests decimal display: 1234.5 shows as "1.234,5" with a comma for
        // decimals.
        recibo("4", "0000103", "06-03-2024", "0", "1234.5", "1", "1234.5");
        // Removing the affected-invoice row leaves a receipt with no invoice behind it.
        local("DELETE FROM FACTURAAFECTADA WHERE CODCOBRANZA = 4");
        HistorialVentas h = historial();
        boton(h, "Detalles").performClick();
        HistorialVentas_Detalle d = abrir(h, HistorialVentas_Detalle.class);
        hoyDia31(d);
        escribirFecha(d, "31022024");
        // In leap year 2024, the 31st of February caps at 29.
        assertEquals("29-02-2024", texto(d, R.id.fecha));

        escribirFecha(d, "06032024");
        assertEquals(Arrays.asList("0000103  |  0  |  1.234,5  |  06-03-2024"), filtrar(d, 1));
        assertEquals("1.234,5", texto(d, R.id.txttotal2));
        ListView lista = d.findViewById(R.id.lista);
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        pulsar(DialogInterface.BUTTON_NEGATIVE, "Verificar");
        Intent reabrir = shadowOf(d).getNextStartedActivity();
        assertEquals("4", reabrir.getStringExtra("codcobranza"));
        // The client name still reaches the reopened receipt without an invoice row.
        assertEquals("PEREZ JUAN", reabrir.getStringExtra("nomcli"));
    }

    @Test
    public void resumenImprimeLaFechaEscritaNoPasaDelFinDeMesYCortaTextoSinEspacios() throws Exception {
        HistorialVentas h = historial();
        boton(h, "Resumen").performClick();
        HistorialVentas_Resumen r = abrir(h, HistorialVentas_Resumen.class);
        hoyDia31(r);
        escribirFecha(r, "31022023");
        assertEquals("28-02-2023", texto(r, R.id.fecha));
        // A 26-character text with no space to break at is cut at 24, and the remaining "EZ" goes
        // on a second line after 11 spaces.
        assertEquals("COBRADORCARLOSGOMEZBENIT\n           EZ", r.centrarCaracter("COBRADORCARLOSGOMEZBENITEZ"));

        // Printing after changing the date, without querying again, lists the new date's receipts.
        escribirFecha(r, "05032024");
        boton(r, "Consultar").performClick();
        // The date is changed after Consultar; the printout follows the field, so only 0000090
        // (80.000) is printed.
        escribirFecha(r, "04032024");
        ImpresoraT7 t7 = new ImpresoraT7();
        r.findViewById(R.id.btnImprimir).performClick();
        String ticket = t7.recibido.toString();
        assertTrue(ticket, ticket.contains("FECHA : 04-03-2024\n") && ticket.contains("\n0000090           80.000\n") && !ticket.contains("0000101"));
    }

    @Test
    public void impresionNumeraLasCopiasDesdeUnoCuentaSoloLasEnviadasYCierraLaImpresora() throws Exception {
        // IMPRESO starts empty, and a half-guaraní amount checks the printed decimal, 150.000,5.
        local("UPDATE COBRANZAS SET IMPRESO = NULL WHERE CODCOBRANZA = 1", "UPDATE FACTURAAFECTADA SET IMPORTE = 150000.5 WHERE CODCOBRANZA = 1");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Impresion.class)
                .putExtra("codcobranza", "1").putExtra("modificar", "1").putExtra("coduser", "10");
        // With no paired printer nothing is sent, so no copy is counted.
        Robolectric.buildActivity(Impresion.class, i).setup().get().findViewById(R.id.imprimir).performClick();
        // IMPRESO is still null because the failed print counts no copy.
        assertEquals(null, local("SELECT IMPRESO FROM COBRANZAS WHERE CODCOBRANZA = 1"));

        // The printer double is created before the activity that will print to it.
        ImpresoraT7 t7 = new ImpresoraT7();
        ActivityController<Impresion> c = Robolectric.buildActivity(Impresion.class, i).setup();
        assertEquals("COBRADORCARLOSGOMEZBENIT\n           EZ", c.get().centrarCaracter("COBRADORCARLOSGOMEZBENITEZ"));
        c.get().findViewById(R.id.imprimir).performClick();
        c.get().findViewById(R.id.imprimir).performClick();
        String tickets = t7.recibido.toString();
        // Two prints give two tickets. The line after each time stamp carries copy numbers 1 and
        // then 2.
        assertTrue(tickets, tickets.matches("(?s).*TOTAL : Gs 150\\.000,5\n.*:\\d\\d  1\n.*:\\d\\d  2\n.*"));
        // Ending the screen other than by back, e.g. on rotation, closes the printer link.
        c.destroy();
        assertFalse(t7.socket.isConnected());
    }

    @Test
    public void notificacionesListaLosAvisosGuardadosConClienteYTipo() {
        SQLiteDatabase bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        fila(bd, "TIPONOTIFICACION", "CODTIPONOTIFICACION", 1, "DESTIPONOTIFICACION", "CLIENTE AUSENTE   ");
        fila(bd, "TIPONOTIFICACION", "CODTIPONOTIFICACION", 2, "DESTIPONOTIFICACION", "PROMESA DE PAGO   ");
        // Notification 2 is inserted first; the list still shows notification 1 first.
        fila(bd, "NOTIFICACIONCOBRANZA", "CODNOTIFICACION", 2, "CODTIPONOTIFICACION", 2, "CODCOBRADOR", 3, "CODCLIENTE", 5, "ENVIADO", 0, "FECHANOTIFICACION", "06-03-2024");
        fila(bd, "NOTIFICACIONCOBRANZA", "CODNOTIFICACION", 1, "CODTIPONOTIFICACION", 1, "CODCOBRADOR", 3, "CODCLIENTE", 5, "ENVIADO", 1, "FECHANOTIFICACION", "05-03-2024");
        bd.close();

        HistorialVentas h = historial();
        boton(h, "Notificaciones").performClick();
        HistorialVentas_Notificacion n = abrir(h, HistorialVentas_Notificacion.class);
        // Here the name reads first name then surname, the type is trimmed, and the last field is
        // ENVIADO.
        assertEquals(Arrays.asList("JUAN PEREZ  |  CLIENTE AUSENTE  |  05-03-2024  |  1", "JUAN PEREZ  |  PROMESA DE PAGO  |  06-03-2024  |  0"),
                filas(n.findViewById(R.id.lista)));
        assertEquals("Cant.: 2", texto(n, R.id.cantnot));
    }

    @Test
    public void productosListaConStockFiltraBuscaConEnterYAbreElDetalle() throws Exception {
        SQLiteDatabase bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        fila(bd, "PRODUCTOS", "CODPRODUCTO", 1, "CODIGOBARRA", "7790001    ", "DESPRODUCTO", "YERBA MATE 1KG   ");
        fila(bd, "PRODUCTOS", "CODPRODUCTO", 2, "CODIGOBARRA", "7790002    ", "DESPRODUCTO", "AZUCAR 1KG   ");
        fila(bd, "PRODUCTOS", "CODPRODUCTO", 3, "CODIGOBARRA", "7800003    ", "DESPRODUCTO", "YOGUR   ");
        fila(bd, "PRODUCTOSUCURSAL", "CODPRODUCTO", 1, "CANTIDAD", 12);
        // Product 2 has zero stock, unlike the other two.
        fila(bd, "PRODUCTOSUCURSAL", "CODPRODUCTO", 2, "CANTIDAD", 0);
        fila(bd, "PRODUCTOSUCURSAL", "CODPRODUCTO", 3, "CANTIDAD", 1500);
        bd.close();

        ProductosActivity p = Robolectric.buildActivity(ProductosActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductosActivity.class).putExtra("coduso", 1)).setup().get();
        ListView lista = p.findViewById(R.id.ListViewProductos);
        // The zero-stock product is left out of the list while the label still counts all three
        // products.
        assertEquals(Arrays.asList("7790001  |  YERBA MATE 1KG", "7800003  |  YOGUR"), filas(lista));
        assertEquals("PRODUCTOS: 3", texto(p, R.id.productos));

        EditText buscar = p.findViewById(R.id.buscli);
        buscar.setText("yerba");
        // Filtering ignores case and its result arrives later, so esperarFiltro waits for it.
        assertEquals(Arrays.asList("7790001  |  YERBA MATE 1KG"), esperarFiltro(lista, 1));

        // Enter searches the whole table by the start of the barcode or the description.
        buscar.setText("779");
        // Enter queries the table again, which brings back the zero-stock AZUCAR.
        buscar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("7790001  |  YERBA MATE 1KG", "7790002  |  AZUCAR 1KG"), filas(lista));
        buscar.setText("azu");   // typing then narrows the search's results
        assertEquals(Arrays.asList("7790002  |  AZUCAR 1KG"), esperarFiltro(lista, 1));
        buscar.setText("YOG");
        buscar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Uppercase input finds the same product as a search by description start.
        assertEquals(Arrays.asList("7800003  |  YOGUR"), filas(lista));

        shadowOf(lista).performItemClick(0);
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(ProductosDetalle.class.getName(), i.getComponent().getClassName());
        // The barcode extra is trimmed of its padding.
        assertEquals("7800003", i.getStringExtra("codbarraE"));
        ProductosDetalle det = Robolectric.buildActivity(ProductosDetalle.class, i).setup().get();
        assertEquals("7800003", texto(det, R.id.codbarra));
        assertEquals("YOGUR", texto(det, R.id.desproducto));
        // A stock of 1500 is shown with dot thousands.
        assertEquals("1.500", texto(det, R.id.stock));
    }

    @Test
    public void monedasListaFiltraYDevuelveElNumeroALaCobranza() throws Exception {
        SQLiteDatabase bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        fila(bd, "MONEDA", "CODMONEDA", 1, "NUMMONEDA", "GS   ", "DESMONEDA", "GUARANIES   ");
        fila(bd, "MONEDA", "CODMONEDA", 2, "NUMMONEDA", "US   ", "DESMONEDA", "DOLAR AMERICANO   ");
        bd.close();

        CobranzaActivity cobranza = Robolectric.buildActivity(CobranzaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CobranzaActivity.class).putExtra("coduser", "10")
                        .putExtra("user", "Usuario:  CARLOS")).setup().get();
        // buscarmon starts MonedaActivity and expects a result back.
        cobranza.findViewById(R.id.buscarmon).performClick();
        Intent pedido = shadowOf(cobranza).getNextStartedActivity();
        assertEquals(MonedaActivity.class.getName(), pedido.getComponent().getClassName());
        MonedaActivity m = Robolectric.buildActivity(MonedaActivity.class, pedido).setup().get();
        ListView lista = m.findViewById(R.id.ListViewMonedas);
        assertEquals(Arrays.asList("GS  |  GUARANIES", "US  |  DOLAR AMERICANO"), filas(lista));

        ((EditText) m.findViewById(R.id.busmon)).setText("dolar");
        // "dolar" matches "DOLAR AMERICANO" regardless of case.
        assertEquals(Arrays.asList("US  |  DOLAR AMERICANO"), esperarFiltro(lista, 1));
        shadowOf(lista).performItemClick(0);
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // The picked currency is returned as its trimmed NUMMONEDA.
        assertEquals("US", shadowOf(m).getResultIntent().getStringExtra("datos"));

        // Feeding the result back to the waiting screen fills the name and resolves NUMMONEDA "US"
        // to code "2".
        shadowOf(cobranza).receiveResult(pedido, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertEquals("DOLAR AMERICANO", texto(cobranza, R.id.moneda));
        assertEquals("2", cobranza.CODMONEDA);
    }

    // ---- helpers ----

    private static void fila(SQLiteDatabase bd, String tabla, Object... pares) {
        ContentValues v = new ContentValues();
        // pares alternate column name and value, and every value is stored as its String.valueOf
        // text. An odd count runs past the array end, and insertOrThrow throws if the row is
        // rejected.
        for (int i = 0; i < pares.length; i += 2) v.put((String) pares[i], String.valueOf(pares[i + 1]));
        bd.insertOrThrow(tabla, null, v);
    }

    /** formas: CODFORCOBRO, IMPORTECOBRO pairs. */
    private static void recibo(String cod, String numero, String fecha, String enviado, String total, String... formas) {
        AjerureSQLite a = new AjerureSQLite(RuntimeEnvironment.getApplication());
        // The record timestamp is the receipt date at a fixed 10:00:00.
        String fecgra = fecha + " 10:00:00";
        // Each CODFORCOBRO/amount pair gives one COBRANZAS row and one CAJAFACTURASCREDITO row.
        // Every row carries the whole receipt total alongside that form's amount.
        for (int i = 0; i < formas.length; i += 2) {
            a.InsertCobranzaCab(cod, "1", "1", "17", "1", "1", "1", "1", "3", "5", formas[i], numero, "1", formas[i + 1], formas[i + 1],
                    fecha, "0", "1", "1", "1", "1", fecgra, "0", fecha, total, "0", "-25.30", "-57.60", enviado, "0");
            a.InsertCajaCredito(cod, cod, "1", formas[i]);
            // Only form code 3 gets a card row.
            if (formas[i].equals("3")) a.InsertTarjeta(cod, "1", "3", "2", "1234", formas[i + 1], "0", "1", "1", "1");
        }
        // One affected invoice per receipt, carrying the first form code and the receipt total.
        // Calling with no formas fails at formas[0].
        a.InsertFacturaAfectada(cod, "1", "1", cod, "1", formas[0], "1", "100", total, fecgra);
    }

    /** HistorialVentas as Menu's historial button opens it. */
    private static HistorialVentas historial() {
        // coduser "10" is the value the tests later expect to be forwarded to the screens
        // HistorialVentas opens.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HistorialVentas.class)
                .putExtra("coduser", "10").putExtra("user", "CARLOS");
        return Robolectric.buildActivity(HistorialVentas.class, i).setup().get();
    }

    private static <T extends Activity> T abrir(Activity desde, Class<T> pantalla) {
        // Idling first lets posted work, such as a click handler starting an activity, run before
        // the started Intent is read.
        idle();
        // Reading the next started Intent consumes it, so each opened screen can be taken only
        // once.
        Intent i = shadowOf(desde).getNextStartedActivity();
        assertEquals(pantalla.getName(), i.getComponent().getClassName());
        // Building with the same Intent passes its extras on to the new screen.
        return Robolectric.buildActivity(pantalla, i).setup().get();
    }

    private static View boton(Activity a, String texto) {
        ArrayList<View> vistas = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view containing the text regardless of case, so the
        // exact-label check below picks the intended button.
        a.getWindow().getDecorView().findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
        for (View v : vistas) if (v instanceof Button && ((Button) v).getText().toString().equals(texto)) return v;
        throw new AssertionError("no button " + texto);
    }

    /** Sets the date mask's calendar to the 31st, as Calendar.getInstance() gives on that day. */
    private static void hoyDia31(Activity a) throws Exception {
        // Only the first watcher on fecha is used, which must be the date mask holding a Calendar
        // field named cal.
        TextWatcher w = shadowOf((EditText) a.findViewById(R.id.fecha)).getWatchers().get(0);
        Field cal = w.getClass().getDeclaredField("cal");
        cal.setAccessible(true);
        ((Calendar) cal.get(w)).set(Calendar.DAY_OF_MONTH, 31);
    }

    private static void escribirFecha(Activity a, String digitos) {
        ((EditText) a.findViewById(R.id.fecha)).setText(digitos);
        // Idling lets the mask's reformatting and any list reload finish before the field is read.
        idle();
    }

    private static List<String> filtrar(Activity a, int opcion) {
        ((Spinner) a.findViewById(R.id.filtro)).setSelection(opcion);
        // The selection listener runs through the looper, so the list is read after idling.
        idle();
        return filas(a.findViewById(R.id.lista));
    }

    private static void pulsar(int cual, String texto) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The last dialog may be a platform or a support AlertDialog, and getButton takes the
        // DialogInterface BUTTON_* constant in both.
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(cual)
                : ((android.support.v7.app.AlertDialog) d).getButton(cual);
        // The label is checked before clicking, so a button in the wrong position fails here.
        assertEquals(texto, b.getText().toString());
        b.performClick();
        idle();
    }

    private static List<String> esperarFiltro(ListView lista, int cuantas) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, for the adapter to reach the
        // expected count. It returns the rows anyway, so a timeout shows up as an assertion
        // failure on the actual rows.
        for (int n = 0; n < 500 && lista.getAdapter().getCount() != cuantas; n++) {
            Thread.sleep(10);
            idle();
        }
        return filas(lista);
    }

    private static List<String> filas(View lista) {
        ListView lv = (ListView) lista;
        List<String> r = new ArrayList<>();
        // Rows are read from the adapter, not the views, so off-screen items count, and a null
        // item reads "null".
        for (int n = 0; n < lv.getAdapter().getCount(); n++) r.add(String.valueOf(lv.getAdapter().getItem(n)));
        return r;
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including ones posted by the code under test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
