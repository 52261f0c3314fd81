/*
 * Robolectric tests that drive the collection screens the way the app chains them. Each test
 * builds an activity from the intent the previous screen started, taps its views, and hands any
 * result back with receiveResult. It then checks views, toasts and rows of the local SQLite
 * database. Before each test the database is filled with configuration, collectors, receipt
 * ranges, clients, currencies, payment forms, banks, a card type, sales and installments. The
 * helpers at the end open screens, pay a form, long-press lines and flatten query results into
 * strings. One test starts a stub SQL server and a local SMTP server to check the mailed receipt.
 */
package com.valvinix.ajeruremovilCobranza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import stubs.sqlserver.TdsServer;

import static com.valvinix.ajeruremovilCobranza.SincronizacionTest.local;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: a collection from the client's pending installments to a saved, printed receipt. */
@RunWith(RobolectricTestRunner.class)
public class CobranzaTest {

    /**
     * Today in the dd-MM-yyyy form the screens show and store, computed once per test instance.
     */
    private final String hoy = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

    /** The local database as login and synchronisation leave it; no server answers. */
    @Before
    public void sincronizado() {
        // These are static fields, so each value stays in force for every activity built later in
        // the test, and it is set again before each test. elCorreoMuestraLaMonedaDeCadaForma
        // replaces ip with the stub server's port.
        MainActivity.ip = "127.0.0.1:1";
        MainActivity.basedatos = "AJERURE";
        MainActivity.usuariobd = "sa";
        MainActivity.passbd = "x";
        // Several values carry trailing spaces, and the assertions expect them trimmed. For
        // example, "GS   " is picked as "GS", and NUMCOBRADOR "15   " matches the coduser "15"
        // that the menu sends.
        SQLiteDatabase bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Collector 7 has ULTIMO 1200, so its first receipt is 1201. Installment 900/1 is already
        // paid (saldo 0.00), and sale 902 belongs to client 51. That leaves client 50 with two
        // pending rows: 901/1 for 500000 and 900/2 for 1000000.
        for (String s : new String[]{
                "INSERT INTO CONFIGURACION (CODCONFIGURACION, INICIOFACTURA, DESEMPRESA, RUCCONTRIBUYENTE, DIRECCION) VALUES (1, '1200', 'Comercial Sol SA   ', '80000001-1 ', 'Avda. Espana 1234 Asuncion')",
                "INSERT INTO COBRADOR (CODCOBRADOR, NUMCOBRADOR, DESCOBRADOR) VALUES (7, '15   ', 'PEDRO COBRADOR    '), (8, '16', 'OTRO')",
                "INSERT INTO NUMERORECIBO (CODCOBRADOR, CODCOMPROBANTE, RANGO1, RANGO2, ULTIMO) VALUES (7, 3, 1, 5000, 1200), (8, 3, 5001, 9000, 5010)",
                "INSERT INTO CLIENTES (CODCLIENTE, NUMCLIENTE, NOMBRE, APELLIDO, NUMCEDULA, RUC) VALUES (50, '80012345-6  ', 'JUAN  ', 'PEREZ  ', '1234567', '80012345-6'), (51, '4455', 'MARIA', 'GOMEZ', '4455', '')",
                "INSERT INTO MONEDA (CODMONEDA, NUMMONEDA, DESMONEDA) VALUES (1, 'GS   ', 'GUARANIES   '), (2, 'USD', 'DOLARES')",
                "INSERT INTO TIPOFORMACOBRO (CODFORCOBRO, NUMFORCOBRO, DESFORCOBRO) VALUES (1, 'EFE  ', 'EFECTIVO'), (2, 'CHE', 'CHEQUE'), (3, 'TAR', 'TARJETA'), (4, 'NC', 'NOTA DE CREDITO'), (5, 'TRF', 'TRANSFERENCIA')",
                "INSERT INTO BANCO (CODBANCO, NUMBANCO, DESBANCO) VALUES (3, '12   ', 'BANCO NACIONAL  '), (4, '20', 'BANCO ITAU')",
                "INSERT INTO TIPOTARJETA (CODTARJETA, NUMTIPOTARJE, DESTARJETA) VALUES (6, 'VI   ', 'VISA  ')",
                "INSERT INTO VENTAS (CODVENTA, NUMVENTA, CODCLIENTE, CODMONEDA, TOTAL) VALUES (900, 'FC-0123  ', 50, 1, '2000000.00'), (901, 'FC-0098', 50, 1, '500000.00'), (902, 'FC-0777', 51, 1, '100.00')",
                // Synchronisation stores the server's text: decimals with ".00", dates with time.
                "INSERT INTO FACTURACOBRAR (CODNUMEROCUOTA, CODVENTA, FECHAVCTO, SALDOCUOTA, IMPORTECUOTA) VALUES "
                        + "(2, 900, '2025-04-10 00:00:00.0', '1000000.00', '1000000.00'), (1, 900, '2025-03-10 00:00:00.0', '0.00', '1000000.00'), "
                        + "(1, 901, '2025-02-05 00:00:00.0', '500000.00', '500000.00'), (1, 902, '2025-01-01 00:00:00.0', '100.00', '100.00')"}) {
            bd.execSQL(s);
        }
        bd.close();
    }

    @Test
    public void inicioMuestraCobradorFechaYReciboYAbrePendientesConClienteYMoneda() {
        // Opened with coduser "15", which maps to collector 7 through its padded NUMCOBRADOR.
        CobranzaActivity c = menuAbreCobranza();
        assertEquals("PEDRO COBRADOR", texto(c, R.id.nomcob));
        assertEquals(hoy, texto(c, R.id.fecha));
        // Collector 7's ULTIMO of 1200, plus one.
        assertEquals("1201", texto(c, R.id.nrorecibo));

        // Pending installments need a client first, so this click only shows a toast and starts
        // nothing.
        c.findViewById(R.id.pendientes).performClick();
        assertEquals("Debe seleccionar un cliente", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(c).getNextStartedActivity());

        // An unknown number is refused and the client list opens; a row picked there is taken.
        escribirYEnter(c.findViewById(R.id.codcli), "999");
        assertEquals("No existe Cliente con el codigo ingresado", ShadowToast.getTextOfLatestToast());
        assertEquals("...", texto(c, R.id.nomcli));
        // Client 51 has the same text as number and ID, and the row starting "4455  |" is the one
        // tapped.
        elegir(c, ClientesActivity.class, R.id.ListViewClientes, "4455");
        assertEquals("MARIA GOMEZ", texto(c, R.id.nomcli));
        // The search button with an empty field opens the same list.
        ((EditText) c.findViewById(R.id.codcli)).setText("");
        c.findViewById(R.id.buscarcli).performClick();
        assertEquals(ClientesActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());

        // A client can also be typed by number and confirmed with Enter. This is client 50, whose
        // two open installments the other tests use.
        escribirYEnter(c.findViewById(R.id.codcli), "80012345-6");
        assertEquals("JUAN PEREZ", texto(c, R.id.nomcli));
        c.findViewById(R.id.buscarmon).performClick();
        elegir(c, MonedaActivity.class, R.id.ListViewMonedas, "GS");
        assertEquals("GUARANIES", texto(c, R.id.moneda));

        c.findViewById(R.id.pendientes).performClick();
        Intent p = shadowOf(c).getNextStartedActivity();
        assertEquals(Pendiente.class.getName(), p.getComponent().getClassName());
        // Every extra is a string, including the codes. LAT and LON carry "..." because no
        // location was received. The size check below shows that no other extra is sent.
        String[][] extras = {{"feccob", hoy}, {"codcliE", "50"}, {"codcobE", "7"}, {"LAT", "..."}, {"LON", "..."},
                {"nomcob", "PEDRO COBRADOR"}, {"nomcli", "JUAN PEREZ"}, {"Nrorecibo", "1201"}, {"codcomprobante", "3"}, {"moneda", "1"},
                {"coduser", "15"}};
        for (String[] e : extras) {
            assertEquals(e[0], e[1], p.getStringExtra(e[0]));
        }
        assertEquals(extras.length, p.getExtras().size());
        // CobranzaActivity closes itself once Pendiente is open.
        assertTrue(c.isFinishing());
    }

    @Test
    public void pendientesListaCuotasPorVencimientoYSumaLasElegidas() {
        Pendiente p = pendiente();
        ListView lista = p.findViewById(R.id.lista);
        // Installment 900/1 has saldo 0 and sale 902 belongs to the other client, so both are left
        // out. Sorting by due date puts FC-0098 first.
        assertEquals(2, lista.getCount());
        // Each row is sale number, the date part of FECHAVCTO, installment number and saldo
        // grouped with dots.
        assertEquals("FC-0098 | 2025-02-05 | 1 | 500.000", lista.getItemAtPosition(0));
        assertEquals("FC-0123 | 2025-04-10 | 2 | 1.000.000", lista.getItemAtPosition(1));
        assertEquals("Cobrador: PEDRO COBRADOR", texto(p, R.id.cobrador));

        p.findViewById(R.id.imageButton2).performClick();
        assertEquals("Debe seleccionar un monto", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(p).getNextStartedActivity());

        // Each tap toggles a row: row 0 gives 500.000, row 1 adds 1.000.000, row 0 again drops
        // back to 1.000.000, and a fourth tap restores 1.500.000.
        shadowOf(lista).performItemClick(0);
        assertEquals("500.000", texto(p, R.id.total));
        shadowOf(lista).performItemClick(1);
        assertEquals("1.500.000", texto(p, R.id.total));
        shadowOf(lista).performItemClick(0);
        assertEquals("1.000.000", texto(p, R.id.total));
        shadowOf(lista).performItemClick(0);
        assertEquals("1.500.000", texto(p, R.id.total));

        p.findViewById(R.id.imageButton2).performClick();
        Intent d = shadowOf(p).getNextStartedActivity();
        assertEquals(CobranzaDetalle.class.getName(), d.getComponent().getClassName());
        // Amounts leave this screen without dots.
        assertEquals("1500000", d.getStringExtra("totalpendiente"));
        // The array is indexed by list row, so 901 comes first even though its row was chosen
        // last. Each entry reads "CODVENTA | CODNUMEROCUOTA | amount".
        assertArrayEquals(new String[]{"901 | 1 | 500000", "900 | 2 | 1000000"}, d.getStringArrayExtra("facturacobrar"));
        assertEquals("1201", d.getStringExtra("Nrorecibo"));
        assertEquals("1", d.getStringExtra("codmoneda"));
        assertEquals("0", d.getStringExtra("modificar"));
        assertTrue(p.isFinishing());

        // Built from the exact intent Pendiente started.
        CobranzaDetalle detalle = Robolectric.buildActivity(CobranzaDetalle.class, d).setup().get();
        assertEquals("1.500.000", texto(detalle, R.id.importe));
        assertEquals("JUAN PEREZ", texto(detalle, R.id.nomcli));
        // No location came with "...", so the screen asks for one.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(detalle).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pendientesMuestraDecimalesYEditarUnaCuotaNoElegidaNoCambiaElTotal() {
        // A saldo with cents checks that decimals are kept through listing and summing.
        local("UPDATE FACTURACOBRAR SET SALDOCUOTA = '250.75' WHERE CODVENTA = 901");
        Pendiente p = pendiente();
        ListView lista = p.findViewById(R.id.lista);
        // 250.75 is shown as 250,75: dots group thousands and the comma marks decimals.
        assertEquals("FC-0098 | 2025-02-05 | 1 | 250,75", lista.getItemAtPosition(0));
        shadowOf(lista).performItemClick(0);
        shadowOf(lista).performItemClick(1);
        // 1.000.000 plus 250,75.
        assertEquals("1.000.250,75", texto(p, R.id.total));
        // "Aceptar" puts the typed amount, if any, on the long-pressed row (the first until then); only a selected row changes the total.
        p.findViewById(R.id.button4).performClick();
        assertEquals("1.000.250,75", texto(p, R.id.total));
        ((EditText) p.findViewById(R.id.parcial)).setText("200000");
        p.findViewById(R.id.button4).performClick();
        // Row 0 is selected, so its new 200.000 replaces 250,75 in the sum: 1.000.000 + 200.000.
        assertEquals("1.200.000", texto(p, R.id.total));
        shadowOf(lista).performItemClick(0);
        ((EditText) p.findViewById(R.id.parcial)).setText("300000");
        p.findViewById(R.id.button4).performClick();
        assertEquals("FC-0098 | 2025-02-05 | 1 | 300.000", lista.getItemAtPosition(0));
        // Row 0 was deselected before the edit, so it shows 300.000 but only 900/2 counts.
        assertEquals("1.000.000", texto(p, R.id.total));
        p.findViewById(R.id.imageButton2).performClick();
        // The unselected row leaves a null at its index.
        assertArrayEquals(new String[]{null, "900 | 2 | 1000000"}, shadowOf(p).getNextStartedActivity().getStringArrayExtra("facturacobrar"));
        // A long press picks the row that "Aceptar" edits
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 1);
        ((EditText) p.findViewById(R.id.parcial)).setText("400000");
        p.findViewById(R.id.button4).performClick();
        // Row 1 is selected and now holds 400.000, and it is the only row counted.
        assertEquals("400.000", texto(p, R.id.total));
    }

    @Test
    public void formasDeCobroSeControlanSumanYSeBorran() {
        CobranzaDetalle d = detalle();
        // Saving with no payment line only shows a toast.
        d.findViewById(R.id.guardar).performClick();
        assertEquals("Debe ingresar la forma de pago ", ShadowToast.getTextOfLatestToast());

        // Cash: only empty fields are refused; the amount is grouped with dots as typed.
        TipoFormaCobroDetalle f = forma(d, "EFE");
        // The form opens with what is still owed, all 1.500.000 so far.
        assertEquals("1.500.000", texto(f, R.id.importevrf));
        assertEquals("GUARANIES", texto(f, R.id.codigo1));
        aceptar(d, f);
        assertEquals("Complete los campos vacios", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.codigo2)).setText("300000");
        assertEquals("300.000", texto(f, R.id.codigo2));
        aceptar(d, f);
        assertEquals("300.000", texto(d, R.id.totalcobro));
        // Change is collected minus the receipt amount, so a shortfall shows as negative: 300.000
        // - 1.500.000.
        assertEquals("-1.200.000", texto(d, R.id.vuelto));

        // Cheque: the drawer defaults to the client; empty amount, amount above the debt and a
        // wrong date are refused; the bank is found by number and the due date is picked.
        f = forma(d, "CHE");
        assertEquals("JUAN PEREZ", texto(f, R.id.codigo1));
        assertEquals(hoy, texto(f, R.id.codigo4));
        aceptar(d, f);
        assertEquals("Complete los campos vacios", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.codigo6)).setText("1300000");
        aceptar(d, f);
        // 1.300.000 is more than the 1.200.000 still owed, so this cheque is refused, while cash
        // later in guardado may exceed the total.
        assertEquals("No puede haber Vuelto, favor ingresar el monto exacto", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.codigo6)).setText("400000");
        escribirYEnter(f.findViewById(R.id.codigo2), "12");
        // Bank number 12 and Enter turn the field into the bank's name.
        assertEquals("BANCO NACIONAL", texto(f, R.id.codigo2));
        ((EditText) f.findViewById(R.id.codigo3)).setText("5551");
        ((EditText) f.findViewById(R.id.codigo4)).setText("31-02-2025");
        aceptar(d, f);
        // 31-02-2025 is not a real date, so the date check refuses it.
        assertEquals("Ingrese correctamente la fecha", ShadowToast.getTextOfLatestToast());
        f.findViewById(R.id.codigo4).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 11 is December.
        fecha.updateDate(2025, 11, 31);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("31-12-2025", texto(f, R.id.codigo4));
        aceptar(d, f);
        // The bracket holds bank code 3, the drawer, the cheque number and the due date. After it
        // come the currency, a 0 field and the dotted amount.
        assertEquals("CHE - [3 -JUAN PEREZ - 5551 - 31-12-2025] - GUARANIES - 0 - 400.000", lineas(d).get(1));
        // 300.000 + 400.000 collected against 1.500.000.
        assertEquals("-800.000", texto(d, R.id.vuelto));

        // The same cheque of the same bank, this time picked from the bank list, is refused.
        f = forma(d, "CHE");
        // The form shows the current change value, still negative.
        assertEquals("-800.000", texto(f, R.id.importevrf));
        // Enter on an empty bank field opens the bank list, where number 12 is picked.
        escribirYEnter(f.findViewById(R.id.codigo2), "");
        elegir(f, BancoActivity.class, R.id.ListViewBanco, "12");
        assertEquals("BANCO NACIONAL", texto(f, R.id.codigo2));
        ((EditText) f.findViewById(R.id.codigo3)).setText("5551");
        ((EditText) f.findViewById(R.id.codigo6)).setText("100000");
        aceptar(d, f);
        assertEquals("Este nro de Cheque y Banco ya fueron cargados", ShadowToast.getTextOfLatestToast());
        // A refused form stays open.
        assertFalse(f.isFinishing());

        // Card type VI, number 1234, for 200.000, then credit note 77 for 100.000. Each field is
        // typed and confirmed with Enter.
        pagar(d, "TAR", R.id.codigo1, "VI", R.id.codigo2, "1234", R.id.codigo4, "200000");
        pagar(d, "NC", R.id.codigo2, "77", R.id.codigo4, "100000");

        // Any other form: empty amount and an amount above what is still owed are refused.
        f = forma(d, "TRF");
        // The generic form titles itself with the form's description.
        assertEquals("FORMA DE COBRO: TRANSFERENCIA", texto(f, R.id.titulo));
        aceptar(d, f);
        assertEquals("Complete los campos vacios", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.codigo2)).setText("600000");
        aceptar(d, f);
        // 600.000 is above the 500.000 still owed: 1.500.000 minus the 1.000.000 already
        // collected.
        assertEquals("No puede haber Vuelto, favor ingresar el monto exacto", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.codigo2)).setText("500000");
        ((EditText) f.findViewById(R.id.codigo3)).setText("REF 555");
        aceptar(d, f);
        assertEquals(5, lineas(d).size());
        assertEquals("1.500.000", texto(d, R.id.totalcobro));
        // Collected exactly, so the change is 0.
        assertEquals("0", texto(d, R.id.vuelto));

        // A long press offers to delete: "Cancelar" keeps the line, "Borrar" removes it.
        mantener(d, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, lineas(d).size());
        mantener(d, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Borrado", ShadowToast.getTextOfLatestToast());
        mantener(d, 0, DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.chequesave.isEmpty());
        mantener(d, 2, DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.GuardarDef.isEmpty());
        assertEquals(Arrays.asList("TAR - [0 - 0 - 0 - 0] - [6 - 1234] - GUARANIES - 0 - 200.000", "NC - [0 - 0 - 0 - 0] - [0 - 0] - GUARANIES - 0 - 100.000"), lineas(d));
        // 200.000 + 100.000 left.
        assertEquals("300.000", texto(d, R.id.totalcobro));

        d.findViewById(R.id.guardar).performClick();
        // 300.000 is short of 1.500.000, so the save is refused.
        assertEquals("El Total cobrado no es igual al importe del recibo ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unChequeYaCargadoSeRechazaAunqueNoSeaElUltimo() {
        CobranzaDetalle d = detalle();
        // Two cheques come first, so the repeat below matches an earlier line rather than the last
        // one.
        pagar(d, "CHE", R.id.codigo2, "12", R.id.codigo3, "5551", R.id.codigo4, "31-12-2025", R.id.codigo6, "400000");
        pagar(d, "CHE", R.id.codigo2, "20", R.id.codigo3, "5552", R.id.codigo4, "31-12-2025", R.id.codigo6, "300000");
        // A form code padded with spaces gets the cheque form and is accepted as a cheque.
        d.findViewById(R.id.btnforcob).performClick();
        elegir(d, TipoFormaCobro.class, R.id.ListViewFormaCobro, "CHE");
        // The extra is replaced by a padded code before the detail screen is built from the
        // intent.
        Intent i = shadowOf(d).getNextStartedActivity().putExtra("numforcobro", "CHE  ");
        TipoFormaCobroDetalle f = Robolectric.buildActivity(TipoFormaCobroDetalle.class, i).setup().get();
        escribirYEnter(f.findViewById(R.id.codigo2), "12");
        ((EditText) f.findViewById(R.id.codigo3)).setText("5551");
        ((EditText) f.findViewById(R.id.codigo6)).setText("100000");
        aceptar(d, f);
        assertEquals("Este nro de Cheque y Banco ya fueron cargados", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.codigo3)).setText("5553");
        aceptar(d, f);
        // No due date was typed, so this third cheque keeps today's date.
        assertEquals("CHE - [3 -JUAN PEREZ - 5553 - " + hoy + "] - GUARANIES - 0 - 100.000", lineas(d).get(2));
    }

    @Test
    public void borrarDosChequesODosOtrasFormasUnaTrasOtra() {
        CobranzaDetalle d = detalle();
        EnvioCobranzaTest.pagar(d, "CHE", "2", "CHE", "JUAN PEREZ", "3", "5551", "31-12-2025", "GUARANIES", "400000");
        EnvioCobranzaTest.pagar(d, "CHE", "2", "CHE", "JUAN PEREZ", "3", "5552", "31-12-2025", "GUARANIES", "300000");
        EnvioCobranzaTest.pagar(d, "TRF", "5", "TRF", "GUARANIES", "200000", "REF 1");
        EnvioCobranzaTest.pagar(d, "TRF", "5", "TRF", "GUARANIES", "100000", "REF 2");
        mantener(d, 0, DialogInterface.BUTTON_POSITIVE);
        mantener(d, 0, DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.chequesave.isEmpty());
        mantener(d, 0, DialogInterface.BUTTON_POSITIVE);
        // Entries read form code | form type | currency | reference | amount without dots.
        assertEquals(Arrays.asList("5 | TRF | GUARANIES | REF 2 | 100000"), d.GuardarDef);
        mantener(d, 0, DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.GuardarDef.isEmpty());
        // Every line is gone, so the collected total is 0.
        assertEquals("0", texto(d, R.id.totalcobro));
    }

    @Test
    public void borrarLaQuintaLineaDejaLasDemas() {
        CobranzaDetalle d = detalle();
        pagar(d, "CHE", R.id.codigo2, "12", R.id.codigo3, "5551", R.id.codigo4, "31-12-2025", R.id.codigo6, "400000");
        pagar(d, "CHE", R.id.codigo2, "20", R.id.codigo3, "5552", R.id.codigo4, "31-12-2025", R.id.codigo6, "300000");
        pagar(d, "TAR", R.id.codigo1, "VI", R.id.codigo2, "1234", R.id.codigo4, "200000");
        pagar(d, "NC", R.id.codigo2, "77", R.id.codigo4, "100000");
        pagar(d, "EFE", R.id.codigo2, "500000");
        mantener(d, 4, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Borrado", ShadowToast.getTextOfLatestToast());
        assertEquals(4, lineas(d).size());
        assertEquals("1.000.000", texto(d, R.id.totalcobro));
    }

    @Test
    public void trasBorrarUnaLineaSePuedeCobrarLoQueFalta() {
        CobranzaDetalle d = detalle();
        pagar(d, "EFE", R.id.codigo2, "1300000");
        pagar(d, "TAR", R.id.codigo1, "VI", R.id.codigo2, "1234", R.id.codigo4, "200000");
        mantener(d, 1, DialogInterface.BUTTON_POSITIVE);
        // The change shows what is still owed, as after adding a line, and the cheque form takes it.
        assertEquals("-200.000", texto(d, R.id.vuelto));
        // The cheque takes exactly the 200.000 still owed.
        pagar(d, "CHE", R.id.codigo2, "12", R.id.codigo3, "5551", R.id.codigo4, "31-12-2025", R.id.codigo6, "200000");
        assertEquals("0", texto(d, R.id.vuelto));
    }

    @Test
    public void trasBorrarUnaDeDosLineasDeEfectivoOTransferenciaSeGuardaLaOtra() {
        CobranzaDetalle d = detalle();
        pagar(d, "TRF", R.id.codigo2, "500000", R.id.codigo3, "REF 1");
        pagar(d, "TRF", R.id.codigo2, "200000", R.id.codigo3, "REF 2");
        pagar(d, "EFE", R.id.codigo2, "1000000");
        pagar(d, "EFE", R.id.codigo2, "300000");
        mantener(d, 3, DialogInterface.BUTTON_POSITIVE);
        mantener(d, 1, DialogInterface.BUTTON_POSITIVE);
        guardar(d);
        // Each form is its own COBRANZAS row: CODFORCOBRO 1 for cash and 5 for the transfer.
        assertEquals("1,1000000;5,500000", sql("SELECT CODFORCOBRO, IMPORTECOBRO FROM COBRANZAS ORDER BY CODFORCOBRO"));
        assertEquals("REF 1,500000", sql("SELECT RTRIM(DESDEFINIDO), IMPORTE FROM DEFINIDOS"));
    }

    @Test
    public void siSinServidorGuardaElReciboEnElEquipo() {
        CobranzaDetalle d = guardado();
        assertEquals("GUARDADO, SE ENVIARA DESPUES !", ShadowToast.getTextOfLatestToast());
        assertEquals("¿ Desea imprimir comprobante?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The receipt row is code 1, number 1201, amount 1500000 and change 100000, with ENVIADO
        // and IMPRESO both 0. The receipt then has one COBRANZAS row per form, five in all.
        assertEquals("1,1201,1500000,100000,0,0,50,7,3," + hoy + ";1,400000;2,400000;3,200000;4,100000;5,500000",
                sql("SELECT CODCOBRANZA, RTRIM(NUMCOMPROBANTE), IMPORTERECIBO, VUELTOMR, ENVIADO, IMPRESO, CODCLIENTE, CODCOBRADOR, CODCOMPROBANTE, FECHACOBRO FROM COBRANZAS LIMIT 1")
                        + ";" + sql("SELECT CODFORCOBRO, IMPORTECOBRO FROM COBRANZAS WHERE CODCOBRANZA = 1 ORDER BY CODFORCOBRO"));
        // One till row per form, all in currency 1.
        assertEquals("1,1,1;1,1,2;1,1,3;1,1,4;1,1,5", sql("SELECT CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO FROM CAJAFACTURASCREDITO ORDER BY CODFORCOBRO"));
        // Each paid installment gets a FACTURAAFECTADA row tied to receipt 1.
        assertEquals("1,1,901,1,500000;2,1,900,2,1000000",
                sql("SELECT CODAFECTADA, CODCOBRANZA, CODVENTA, CODNUMEROCUOTA, IMPORTE FROM FACTURAAFECTADA ORDER BY CODAFECTADA"));
        // Paid installments drop to 0, while the other client's sale 902 keeps 100.
        assertEquals("900,1,0;900,2,0;901,1,0;902,1,100",
                sql("SELECT CODVENTA, CODNUMEROCUOTA, SALDOCUOTA FROM FACTURACOBRAR ORDER BY CODVENTA, CODNUMEROCUOTA"));
        // Each detailed form has its own table. The cheque's bank code 3 is found from number 12,
        // and the drawer is stored trimmed.
        assertEquals("5551,3,1,2,31-12-2025,400000,JUAN PEREZ",
                sql("SELECT RTRIM(NUMCHEQUE), CODBANCO, CODCOBRANZA, CODFORCOBRO, FECHAVCTO, IMPORTE, RTRIM(LIBRADOR) FROM CHEQUERECIBIDO"));
        assertEquals("1,3,6,1234,200000", sql("SELECT CODCOBRANZA, CODFORCOBRO, CODTARJETA, NUMTARJETA, IMPORTE FROM TARJETA"));
        assertEquals("1,4,77,100000", sql("SELECT CODCOBRANZA, CODFORCOBRO, RTRIM(NUMNOTACREDITO), IMPORTE FROM NOTACREDITO"));
        assertEquals("1,5,REF 555,500000", sql("SELECT CODCOBRANZA, CODFORCOBRO, RTRIM(DESDEFINIDO), IMPORTE FROM DEFINIDOS"));
        // Only collector 7's last number moves, to 1201, and the other range stays at 5010.
        assertEquals("7,1201;8,5010", sql("SELECT CODCOBRADOR, ULTIMO FROM NUMERORECIBO ORDER BY CODCOBRADOR"));
        // INICIOFACTURA follows the last receipt number too.
        assertEquals("1201", sql("SELECT INICIOFACTURA FROM CONFIGURACION"));

        // The next collection takes the next number.
        assertEquals("1202", texto(menuAbreCobranza(), R.id.nrorecibo));
    }

    @Test
    public void laTarjetaGuardaCadaCotizacionEnSuColumna() {
        // A rate of 7300 for currency 2.
        local("INSERT INTO COTIZACION (FECHAMOVIMIENTO, CODMONEDA, FACTORCOBRO) VALUES ('2025-01-02 00:00:00.0', 2, 7300)");
        CobranzaDetalle d = detalle();
        pagar(d, "TAR", R.id.codigo1, "VI", R.id.codigo2, "1234", R.id.codigo4, "1500000");
        guardar(d);
        // COTIZACION1 holds 1 and COTIZACION2 holds currency 2's 7300, and FECGRA stays null.
        assertEquals("6,1234,1500000,1,7300,1", sql("SELECT CODTARJETA, NUMTARJETA, IMPORTE, COTIZACION1, COTIZACION2, FECGRA IS NULL FROM TARJETA"));
    }

    @Test
    public void impresionMuestraElReciboYLoImprimeHastaTresCopias() throws Exception {
        Intent i = impresion(guardado());
        assertEquals("1", i.getStringExtra("codcobranza"));
        // The collector's number, against which Impresion looks up the reprint permission.
        assertEquals("15", i.getStringExtra("coduser"));

        ImpresoraT7 t7 = new ImpresoraT7();
        ByteArrayOutputStream recibido = t7.recibido;

        Impresion imp = Robolectric.buildActivity(Impresion.class, i).setup().get();
        try {
            assertEquals("COMERCIAL SOL SA", texto(imp, R.id.empresa));
            assertEquals("80000001-1", texto(imp, R.id.ruc));
            assertEquals("Nro: 1201", texto(imp, R.id.comprobante));
            // The client is printed surname first.
            assertEquals("PEREZ JUAN", texto(imp, R.id.cliente));
            // A client with a RUC is shown with the RUC label.
            assertEquals("  RUC: 80012345-6", texto(imp, R.id.documento));
            assertTrue(texto(imp, R.id.textView76).contains("FC-0098           500.000"));
            assertTrue(texto(imp, R.id.textView76).contains("FC-0123           1.000.000"));
            String formas = texto(imp, R.id.textView90);
            for (String s : new String[]{"EFECTIVO     400.000", "CHEQUE     400.000", "5551    BANCO NACIONAL", "TARJETA     200.000",
                    "VISA    1234", "NOTA DE CREDITO     100.000", "TRANSFERENCIA     500.000\nREF 555"}) {
                assertTrue(s, formas.contains(s));
            }
            assertEquals("TOTAL : Gs 1.500.000   ", texto(imp, R.id.total));
            assertEquals("Un Millon Quinientos Mil ", texto(imp, R.id.importeletra));

            for (int copia = 1; copia <= 3; copia++) {
                // Reset before each copy so each ticket is read on its own.
                recibido.reset();
                imp.findViewById(R.id.imprimir).performClick();
                String ticket = recibido.toString();
                // IMPRESO counts the copies printed, read here on the cash row of the receipt.
                assertEquals(String.valueOf(copia), sql("SELECT IMPRESO FROM COBRANZAS WHERE CODFORCOBRO = 1"));
                for (String linea : new String[]{"    COMERCIAL SOL SA", " ** RECIBO DE DINERO **", "       Nro: 1201", "CLIENTE: PEREZ JUAN",
                        "RUC/CI : 80012345-6", "FC-0098          500.000", "FC-0123        1.000.000", "    TOTAL : Gs 1.500.000",
                        "CHEQUE           400.000", "5551      BANCO NACIONAL", "Vencimiento   31-12-2025", "TARJETA          200.000",
                        "Son Gs: Un Millon Quinientos Mil ", "Vuelto: Gs. 100000"}) {
                    // Each expected text must be a whole ticket line, so the column padding is
                    // checked exactly.
                    assertTrue(linea + "\n" + ticket, Arrays.asList(ticket.split("\n")).contains(linea));
                }
                for (String s : new String[]{"TRANSFERENCIA    500.000", "REF 555", "VISA                1234", "NOTA DE CREDITO  100.000", "EFECTIVO         400.000"}) {
                    assertTrue(s, ticket.contains(s));
                }
                // The copy number ends each ticket, just before the dashed line.
                assertTrue(ticket, ticket.contains("  " + copia + "\n  - - - - - - - - - -  \n"));
            }

            // Without a server no reprint permission can be read, so a fourth copy is refused.
            recibido.reset();
            imp.findViewById(R.id.imprimir).performClick();
            assertEquals("Solo puede hacer 3 copias, Favor consultar con administración", ShadowToast.getTextOfLatestToast());
            assertEquals(0, recibido.size());
        } finally {
            // In finally, so the flag is set even when an assertion fails.
            imp.stopWorker = true;
        }
    }

    @Test
    public void elReciboMuestraCadaCuotaDeUnaMismaFactura() {
        SQLiteDatabase bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Makes 900/1 pending again, so client 50 has three rows by due date: 901/1, 900/1 and
        // 900/2. Rows 0 to 2 then total 2.500.000.
        bd.execSQL("UPDATE FACTURACOBRAR SET SALDOCUOTA = '1000000.00' WHERE CODVENTA = 900");
        bd.close();
        CobranzaDetalle d = detalle(0, 1, 2);
        pagar(d, "EFE", R.id.codigo2, "2500000");
        Impresion imp = Robolectric.buildActivity(Impresion.class, impresion(guardar(d))).setup().get();
        String facturas = texto(imp, R.id.textView76);
        // Splitting with limit -1 counts occurrences: two lines for FC-0123, one per installment.
        assertEquals(facturas, 2, facturas.split("FC-0123           1.000.000", -1).length - 1);
        assertTrue(facturas.contains("FC-0098           500.000"));
        assertEquals("TOTAL : Gs 2.500.000   ", texto(imp, R.id.total));
        assertEquals("Dos Millones Quinientos Mil ", texto(imp, R.id.importeletra));
    }

    @Test
    public void elReciboTomaLaUltimaCotizacionDelDolar() {
        // Two rates for currency 2 and a newer one for currency 3. The receipt must take 7400, the
        // newest rate of currency 2, not the newest row overall.
        local("INSERT INTO COTIZACION (FECHAMOVIMIENTO, CODMONEDA, FACTORCOBRO) VALUES "
                + "('2025-01-02 00:00:00.0', 2, 7300), ('2025-03-04 00:00:00.0', 2, 7400), ('2025-05-06 00:00:00.0', 3, 1500)");
        CobranzaDetalle d = detalle();
        pagar(d, "EFE", R.id.codigo2, "1500000");
        guardar(d);
        // DISTINCT returning one value shows that every COBRANZAS row of the receipt carries the
        // same rate.
        assertEquals("7400", sql("SELECT DISTINCT COTIZACION2 FROM COBRANZAS"));
    }

    /** With the server up, the receipt e-mail names each form's currency. */
    @Test
    public void elCorreoMuestraLaMonedaDeCadaForma() throws Exception {
        // Port 0 is passed and the real port read back with getPort, and MainActivity.ip is
        // pointed at it.
        TdsServer server = new TdsServer(0);
        server.start();
        MainActivity.ip = "127.0.0.1:" + server.getPort();
        GreenMail correo = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        correo.start();
        try {
            // Gives the save a recipient to mail the receipt to.
            local("INSERT INTO CORREOSDESTINATARIOS (EMAIL) VALUES ('cobros@empresa.com')");
            guardado();
            // Waits up to 60 seconds for one message, since sending happens on a background task.
            assertTrue(correo.waitForIncomingEmail(60000, 1));
            String cuerpo = (String) correo.getReceivedMessages()[0].getContent();
            for (String s : new String[]{"Cheque. <strong>Monto: </strong>400.000 <strong>Moneda: </strong> GUARANIES </li>",
                    "Tarjeta. <strong>Monto: </strong>200.000 <strong>Moneda: </strong>GUARANIES</li>",
                    "Crédito. <strong>Monto: </strong>100.000 <strong>Moneda: </strong>GUARANIES</li>"}) {
                assertTrue(cuerpo, cuerpo.contains(s));
            }
        } finally {
            // Stopped in finally so both ports are freed for later tests.
            correo.stop();
            server.stop();
        }
    }

    @Test
    public void alCerrarLaPantallaDejaDeEscucharLaUbicacion() {
        // Granted beforehand, so CobranzaDetalle starts listening for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Pendiente p = pendiente();
        shadowOf((ListView) p.findViewById(R.id.lista)).performItemClick(0);
        p.findViewById(R.id.imageButton2).performClick();
        ActivityController<CobranzaDetalle> c = Robolectric.buildActivity(CobranzaDetalle.class, shadowOf(p).getNextStartedActivity()).setup();
        LocationManager lm = (LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // Destroying the activity must remove its location listener.
        c.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    // ---- the screens as the app joins them ----

    private CobranzaActivity menuAbreCobranza() {
        // The extras the main menu passes: collector number "15" and a user label.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CobranzaActivity.class);
        i.putExtra("coduser", "15");
        i.putExtra("user", "Usuario:  pedro");
        return Robolectric.buildActivity(CobranzaActivity.class, i).setup().get();
    }

    private Pendiente pendiente() {
        CobranzaActivity c = menuAbreCobranza();
        // Client 50 by number and currency GS, then Pendiente is built from the intent
        // CobranzaActivity started.
        escribirYEnter(c.findViewById(R.id.codcli), "80012345-6");
        c.findViewById(R.id.buscarmon).performClick();
        elegir(c, MonedaActivity.class, R.id.ListViewMonedas, "GS");
        c.findViewById(R.id.pendientes).performClick();
        return Robolectric.buildActivity(Pendiente.class, shadowOf(c).getNextStartedActivity()).setup().get();
    }

    private CobranzaDetalle detalle() {
        // Rows 0 and 1: both pending installments, 1.500.000 in all.
        return detalle(0, 1);
    }

    /** CobranzaDetalle for the pending installments picked at these rows. */
    private CobranzaDetalle detalle(int... filas) {
        Pendiente p = pendiente();
        for (int fila : filas) {
            shadowOf((ListView) p.findViewById(R.id.lista)).performItemClick(fila);
        }
        p.findViewById(R.id.imageButton2).performClick();
        CobranzaDetalle d = Robolectric.buildActivity(CobranzaDetalle.class, shadowOf(p).getNextStartedActivity()).setup().get();
        // Empties the queue of started intents, so later getNextStartedActivity calls see only
        // what the test's own clicks start.
        shadowOf(d).clearNextStartedActivities();
        return d;
    }

    /** Saves a receipt for 1.500.000 paid with every kind of form, 100.000 of change in cash. */
    private CobranzaDetalle guardado() {
        CobranzaDetalle d = detalle();
        pagar(d, "CHE", R.id.codigo2, "12", R.id.codigo3, "5551", R.id.codigo4, "31-12-2025", R.id.codigo6, "400000");
        pagar(d, "TRF", R.id.codigo2, "500000", R.id.codigo3, "REF 555");
        pagar(d, "TAR", R.id.codigo1, "VI", R.id.codigo2, "1234", R.id.codigo4, "200000");
        pagar(d, "NC", R.id.codigo2, "77", R.id.codigo4, "100000");
        pagar(d, "EFE", R.id.codigo2, "400000");
        // 400.000 + 500.000 + 200.000 + 100.000 + 400.000 = 1.600.000, which is 100.000 over the
        // receipt.
        assertEquals("100.000", texto(d, R.id.vuelto));
        return guardar(d);
    }

    /** "Guardar" and "Si". */
    private CobranzaDetalle guardar(CobranzaDetalle d) {
        d.findViewById(R.id.guardar).performClick();
        AlertDialog guardar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿ Desea Guardar?", shadowOf(guardar).getMessage());
        guardar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted on the main thread, such as the follow-up dialog and toasts.
        idle();
        return d;
    }

    /** "Si" to printing after the save: the intent that opens Impresion. */
    private Intent impresion(CobranzaDetalle d) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(Impresion.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /** "Forma de cobro", a row of TipoFormaCobro, and the detail screen it opens. */
    private TipoFormaCobroDetalle forma(CobranzaDetalle d, String numforcobro) {
        d.findViewById(R.id.btnforcob).performClick();
        elegir(d, TipoFormaCobro.class, R.id.ListViewFormaCobro, numforcobro);
        Intent i = shadowOf(d).getNextStartedActivity();
        // The choice TipoFormaCobro returned under "datos" is passed on as "numforcobro".
        assertEquals(numforcobro, i.getStringExtra("numforcobro"));
        return Robolectric.buildActivity(TipoFormaCobroDetalle.class, i).setup().get();
    }

    private void pagar(CobranzaDetalle d, String numforcobro, Object... campos) {
        TipoFormaCobroDetalle f = forma(d, numforcobro);
        // campos alternates view id and text, and each field is typed and confirmed with Enter.
        for (int n = 0; n < campos.length; n += 2) {
            escribirYEnter(f.findViewById((Integer) campos[n]), (String) campos[n + 1]);
        }
        aceptar(d, f);
        // If the form refused the payment, the latest toast becomes the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), f.isFinishing());
    }

    /** Taps "Aceptar"; an accepted form goes back to CobranzaDetalle. */
    private void aceptar(CobranzaDetalle d, TipoFormaCobroDetalle f) {
        ArrayList<View> b = new ArrayList<>();
        // The button is found by its text, since no id is used.
        f.getWindow().getDecorView().findViewsWithText(b, "Aceptar", View.FIND_VIEWS_WITH_TEXT);
        b.get(0).performClick();
        if (f.isFinishing()) {
            // Delivers the form's result to CobranzaDetalle, keyed by the intent that started the
            // form.
            shadowOf(d).receiveResult(f.getIntent(), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
            idle();
        }
    }

    /** Long press on a line of the list and one of the dialog's buttons. */
    private void mantener(CobranzaDetalle d, int pos, int boton) {
        ListView carrito = d.findViewById(R.id.carrito);
        // The listener is called directly with a null view, so it must work from the position
        // alone.
        carrito.getOnItemLongClickListener().onItemLongClick(carrito, null, pos, pos);
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        idle();
    }

    /** Picks the row of a list screen that the caller has just opened, and returns it. */
    private void elegir(Activity llamador, Class<? extends Activity> pantalla, int lista, String numero) {
        idle();
        Intent pedido = shadowOf(llamador).getNextStartedActivity();
        assertEquals(pantalla.getName(), pedido.getComponent().getClassName());
        // Each list screen must be opened for choosing with coduso 2, since 1 would keep
        // TipoFormaCobro open.
        assertEquals(2, pedido.getIntExtra("coduso", 0));
        Activity a = Robolectric.buildActivity(pantalla, pedido).setup().get();
        ListView lv = a.findViewById(lista);
        int pos = -1;
        for (int n = 0; n < lv.getCount(); n++) {
            // Rows begin "number  |", so "12" cannot match "120  |". The last match wins, and -1
            // stays if none matches.
            if (((String) lv.getItemAtPosition(n)).startsWith(numero + "  |")) pos = n;
        }
        shadowOf(lv).performItemClick(pos);
        assertTrue(a.isFinishing());
        assertEquals(numero, shadowOf(a).getResultIntent().getStringExtra("datos"));
        shadowOf(llamador).receiveResult(pedido, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
    }

    private static void escribirYEnter(View campo, String valor) {
        ((EditText) campo).setText(valor);
        // Only ACTION_DOWN is sent, which is the action the screens' Enter handlers check.
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static ArrayList<Object> lineas(CobranzaDetalle d) {
        ListView carrito = d.findViewById(R.id.carrito);
        ArrayList<Object> l = new ArrayList<>();
        for (int n = 0; n < carrito.getCount(); n++) {
            l.add(carrito.getItemAtPosition(n));
        }
        return l;
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs everything queued on the main looper before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rows joined by ";" and columns by ",". */
    private static String sql(String consulta) {
        SQLiteDatabase bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = bd.rawQuery(consulta, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            for (int n = 0; n < c.getColumnCount(); n++) {
                // The first column gets ";" before it unless it starts the result, and other
                // columns get ",". A null column appears as "null".
                s.append(n == 0 ? (s.length() == 0 ? "" : ";") : ",").append(c.getString(n));
            }
        }
        c.close();
        bd.close();
        return s.toString();
    }
}
