/*
 * Collects the details of one payment line for a chosen collection method and returns them to the
 * calling activity as a list of strings. onCreate reads the method codes and the outstanding
 * amount from the intent and wires the Enter, click and number-watcher handlers by codforcobro.
 * ConsultarFormaCobroDet then picks the labels and visible fields by numforcobro. Bank and
 * card-type fields are resolved by SQLite lookups or, when empty, by picker activities whose
 * answer comes back in onActivityResult and is looked up again. AceptarFC validates the form, and
 * PasarDatos sends the record and finishes; codbankE is shared by both lookups and ends up in the
 * CHE and TAR records.
 */
package com.valvinix.ajeruremovilCobranza;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TipoFormaCobroDetalle extends AppCompatActivity {

    /**
     * codigo1 to codigo6 are reused by every layout, and their meaning (currency, amount, bank,
     * cheque number, date) depends on numforcobro, as set in ConsultarFormaCobroDet and read back
     * in AceptarFC.
     */
    private TextView titulo, texto1, texto2, texto3, verificar,texto4, texto5, texto6;
    private EditText codigo1, codigo2, codigo3, codigo4, codigo5, codigo6;
    /**
     * codbankE holds the CODBANCO from ConsultarBanco or the CODTARJETA from ConsultarTT,
     * whichever resolved last, and stays null until one succeeds.
     */
    String codforcobro, codbarraE, numforcobro, desforcobro, desmoneda, codbankE;
    /**
     * faltacobro is the outstanding amount as text, possibly with dots; nroAnt and bankAnt are
     * filled by controlDuplicado and compared in AceptarFC.
     */
    String codmoneda, codcliente, faltacobro, nroAnt, bankAnt;

    /**
     * One record list per form kind, each filled in the fixed order shown in AceptarFC; ctrlCheque
     * holds the bar-separated rows passed in by the caller that controlDuplicado scans for a
     * repeated bank and cheque number.
     */
    ArrayList<String> cheque, efe, tarjeta, def, nota, ctrlCheque;

    /**
     * Backs the date picker: it starts at the current moment and keeps the last chosen date, so
     * reopening the picker starts there.
     */
    Calendar calendario = Calendar.getInstance();

    private DatePickerDialog.OnDateSetListener mDataSetListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipoformacobros_detalle);

        cheque = new ArrayList<>();
        efe = new ArrayList<>();
        tarjeta = new ArrayList<>();
        def = new ArrayList<>();
        nota = new ArrayList<>();
        ctrlCheque = new ArrayList<>();

        // Every key is read without a default, so a missing key leaves its field null. Later calls
        // on codforcobro and faltacobro need them set, and numforcobro loses its spaces here.
        // ctrlCheque replaces the empty list created above.
        Bundle bundle = this.getIntent().getExtras();
        codbarraE = bundle.getString("codbarraE");
        codforcobro= bundle.getString("codforcobro");
        numforcobro= bundle.getString("numforcobro").replace(" ","");
        desforcobro= bundle.getString("desforcobro");
        codmoneda= bundle.getString("moneda");
        codcliente= bundle.getString("cliente");
        faltacobro= bundle.getString("faltacobro");
        ctrlCheque=bundle.getStringArrayList("ctrlCheque");

        titulo = (TextView) findViewById(R.id.titulo);
        codigo1=(EditText)findViewById(R.id.codigo1);
        codigo2=(EditText)findViewById(R.id.codigo2);
        codigo3=(EditText)findViewById(R.id.codigo3);
        codigo4=(EditText)findViewById(R.id.codigo4);
        codigo5=(EditText)findViewById(R.id.codigo5);
        codigo6=(EditText)findViewById(R.id.codigo6);
        texto1=(TextView)findViewById(R.id.texto1);
        texto2=(TextView)findViewById(R.id.texto2);
        texto3=(TextView)findViewById(R.id.texto3);
        texto4=(TextView)findViewById(R.id.texto4);
        texto5=(TextView)findViewById(R.id.texto5);
        texto6=(TextView)findViewById(R.id.texto6);


        verificar=(TextView)findViewById(R.id.importevrf);
        // The outstanding amount is shown exactly as received, with no formatting.
        verificar.setText(faltacobro);
        // Enter in codigo1 resolves a card type only for codforcobro "3", but the key-down is
        // consumed for every method.
        codigo1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press

                    if(codforcobro.equals("3")){ConsultarTT();}

                    return true;
                }
                return false;
            }
        });

        // Same pattern for codigo2, running the bank lookup only for codforcobro "2".
        codigo2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press

                    if(codforcobro.equals("2")){ConsultarBanco();}

                    return true;
                }
                return false;
            }
        });

        // Tapping the due-date field opens the picker only for codforcobro "2"; the chosen date
        // arrives in the date listener below.
        codigo4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(codforcobro.equals("2")) {
                    new DatePickerDialog(TipoFormaCobroDetalle.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth, date, calendario.get(Calendar.YEAR),
                            calendario.get(Calendar.MONTH), calendario.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        // The NumberTextWatcher goes on codigo2 for "1" and any unknown code, codigo6 for "2", and
        // codigo4 for "3" and "4". These are the fields from which AceptarFC reads the amount for
        // EFE and generic, CHE, and TAR and NC.
        if(codforcobro.equals("1")) {
            codigo2.addTextChangedListener(new NumberTextWatcher(codigo2));

        }
        else if(codforcobro.equals("2")) {
            codigo6.addTextChangedListener(new NumberTextWatcher(codigo6));

            // Pre-fills the due date with today in the dd-MM-yyyy form that validarFecha slices,
            // using the default locale.
            String pattern= "dd-MM-yyyy";
            SimpleDateFormat sdf= new SimpleDateFormat(pattern);
            Date hoy= new Date();
            String fecha= sdf.format(hoy);
            codigo4.setText(fecha);

        }
        else if(codforcobro.equals("3")) {
            codigo4.addTextChangedListener(new NumberTextWatcher(codigo4));

        }
        else if(codforcobro.equals("4")) {
            codigo4.addTextChangedListener(new NumberTextWatcher(codigo4));
        }
        else  {
            codigo2.addTextChangedListener(new NumberTextWatcher(codigo2));
        }
        // Labels and currency depend on desforcobro, codmoneda and codcliente read above, so this
        // must come after the bundle reads.
        ConsultarFormaCobroDet();
    }

    /**
     * Request code 1 comes from ConsultarBanco and 2 from ConsultarTT. Only RESULT_OK is handled,
     * so a cancelled picker leaves the field as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {

                // The picker returns a bank number, and ConsultarBanco then swaps it for the
                // description and sets codbankE; an empty answer would open the picker again.
                String result = data.getStringExtra("datos");
                codigo2.setText(result);
                ConsultarBanco();
            }
        }
        if (requestCode == 2) {

            if (resultCode == Activity.RESULT_OK) {

                // Same round trip for card types: the returned number is resolved by ConsultarTT.
                String result = data.getStringExtra("datos");
                codigo1.setText(result);
                ConsultarTT();
            }
        }
    }

    /**
     * DatePicker months are zero-based like Calendar.MONTH, so the values are copied straight in;
     * for example, March arrives as 2.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

            calendario.set(Calendar.YEAR, year);
            calendario.set(Calendar.MONTH, month);
            calendario.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            actualizarInput();
        }
    };

    /**
     * Formats with Locale.US so the digits are ASCII, in the dd-MM-yyyy layout whose fixed
     * positions validarFecha reads.
     */
    private void actualizarInput() {
        String formatoFecha = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha, Locale.US);
        codigo4.setText(sdf.format(calendario.getTime()));
    }

    private void ConsultarFormaCobroDet(){


        titulo.setText("FORMA DE COBRO: "+desforcobro);
        codigo1.requestFocus();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        // String.valueOf turns a null codmoneda into the text "null". When no MONEDA row matches,
        // desmoneda stays unset and the currency field gets no text.
        Cursor mon=bd.rawQuery("SELECT RTRIM(DESMONEDA) FROM MONEDA WHERE CODMONEDA = ?", new String[]{String.valueOf(codmoneda)});
        if (mon.moveToNext()){
            desmoneda=mon.getString(0);
        }
        mon.close();
        bd.close();
        admin.close();

        // numforcobro has no spaces since onCreate, so a padded code such as "CHE  " still picks
        // the cheque layout. Any other code gets the generic layout with an observation field.
        int controlIndice=0;
        switch (numforcobro){
            case "EFE":controlIndice=0;
                break;
            case "CHE":controlIndice=1;
                break;
            case "TAR":controlIndice=2;
                break;
            case "NC":controlIndice=3;
                break;
            default:controlIndice=-1;
                break;

        }
        // Each case sets the labels and which of the six fields show. For example, case 1 (cheque)
        // keeps all six and prefills the drawer with codcliente and the currency, while case 0
        // hides rows 3 to 6.
        switch (controlIndice) {
            case 0: texto1.setText("Moneda: ");
                texto2.setText("Importe: ");
                texto3.setVisibility(View.INVISIBLE);
                texto4.setVisibility(View.INVISIBLE);
                texto5.setVisibility(View.INVISIBLE);
                texto6.setVisibility(View.INVISIBLE);
                codigo1.setText(desmoneda);
                codigo3.setVisibility(View.INVISIBLE);
                codigo4.setVisibility(View.INVISIBLE);
                codigo5.setVisibility(View.INVISIBLE);
                codigo6.setVisibility(View.INVISIBLE);
                codigo2.requestFocus();
                codigo2.setInputType(InputType.TYPE_CLASS_NUMBER);

                break;
            case 1: texto1.setText("Librador: ");
                texto2.setText("Banco: ");
                texto3.setText("Cheque Nº: ");
                texto4.setText("Vencimiento: ");
                texto5.setText("Moneda: ");
                texto6.setText("Importe: ");
                codigo1.setText(codcliente);
                codigo5.setText(desmoneda);
                codigo2.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo3.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The due date is typed or picked here and later checked by validarFecha.
                codigo4.setInputType(InputType.TYPE_CLASS_DATETIME);
                codigo6.setInputType(InputType.TYPE_CLASS_NUMBER);

                break;
            case 2: texto1.setText("Tipo Tarjeta: ");
                texto2.setText("Numero: ");
                texto3.setText("Moneda: ");
                texto4.setText("Importe: ");
                texto5.setVisibility(View.INVISIBLE);
                texto6.setVisibility(View.INVISIBLE);
                codigo3.setText(desmoneda);
                codigo1.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                codigo2.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo4.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo5.setVisibility(View.INVISIBLE);
                codigo6.setVisibility(View.INVISIBLE);
                break;
            case 3: texto1.setText("Comprobante: ");
                texto2.setText("Numero: ");
                texto3.setText("Moneda: ");
                texto4.setText("Importe: ");
                texto5.setVisibility(View.INVISIBLE);
                texto6.setVisibility(View.INVISIBLE);
                // The voucher text is fixed and goes into the NC record unchanged.
                codigo1.setText("NOTA DE CREDITO");
                codigo3.setText(desmoneda);
                codigo4.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo5.setVisibility(View.INVISIBLE);
                codigo6.setVisibility(View.INVISIBLE);
                break;
            // Generic layout: codigo3 becomes an observation that may stay empty, since the
            // generic branch of AceptarFC checks only codigo1 and codigo2.
            default: texto1.setText("Moneda: ");
                texto2.setText("Importe: ");
                texto3.setText("Observacion: ");
                texto4.setVisibility(View.INVISIBLE);
                texto5.setVisibility(View.INVISIBLE);
                texto6.setVisibility(View.INVISIBLE);
                codigo1.setText(desmoneda);
                codigo4.setVisibility(View.INVISIBLE);
                codigo5.setVisibility(View.INVISIBLE);
                codigo6.setVisibility(View.INVISIBLE);
                codigo2.requestFocus();
                codigo2.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo3.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                break;

        }

    }
    /**
     * Validates the fields of the current form and returns its record. Only the codes "EFE",
     * "CHE", "TAR" and "NC", spaces removed, have their own branch. Every other value takes the
     * generic branch at the end.
     */
    public void AceptarFC(View v){
        // Dots are stripped, the outstanding amount is read as a whole number and then made
        // positive; for example, "-1.500" gives 1500. A comma or other non-digit in faltacobro
        // makes parseInt throw before any branch runs.
        int controlVuelto= Integer.parseInt(faltacobro.replace(".",""));

        if (controlVuelto<0){
            controlVuelto=controlVuelto*(-1);
        }


        // Cash needs currency and amount and has no change check. Record: method code, method,
        // currency, amount without dots.
        if (numforcobro.equals("EFE")){
                if (codigo1.getText().toString().equals("")||codigo2.getText().toString().equals("")){
                    Toast.makeText(this, "Complete los campos vacios", Toast.LENGTH_SHORT).show();
                }else {
                    efe.add(codforcobro);
                    efe.add(numforcobro);
                    efe.add(codigo1.getText().toString());
                    efe.add(codigo2.getText().toString().replace(".",""));
                    PasarDatos(efe);

                }

        }
        if (numforcobro.equals("CHE")){
            String validarCodigo6=codigo6.getText().toString();
            // An empty amount counts as 0, so the change check passes and the empty-field check
            // below reports it.
            int valorCodigo6= validarCodigo6.equals("")?0:Integer.parseInt(validarCodigo6.replace(".",""));
            // A positive result means change would be due. With 1500 outstanding, a cheque of
            // 2.000 gives 500 and is rejected, while 1.000 gives -500 and is accepted.
            int monetotal=valorCodigo6-controlVuelto;
            if (monetotal>0){
                Toast.makeText(this,"No puede haber Vuelto, favor ingresar el monto exacto",Toast.LENGTH_SHORT).show();
            }else {
                if (!validarFecha(codigo4.getText().toString())){
                    Toast.makeText(this, "Ingrese correctamente la fecha", Toast.LENGTH_SHORT).show();
                }else {
                    // controlDuplicado must run first: it sets nroAnt and bankAnt, which are
                    // otherwise null and would make equals throw. While no bank is resolved,
                    // codbankE is null and the bank comparison is false.
                    controlDuplicado();
                    if ((nroAnt.equals(codigo3.getText().toString()))&&(bankAnt.equals(codbankE))){
                        Toast.makeText(this, "Este nro de Cheque y Banco ya fueron cargados",Toast.LENGTH_LONG).show();
                    }else{
                        if (codigo2.getText().toString().equals("")||
                                codigo3.getText().toString().equals("")||
                                codigo4.getText().toString().equals("")||
                                codigo6.getText().toString().equals("")){
                            Toast.makeText(this, "Complete los campos vacios", Toast.LENGTH_SHORT).show();
                        }else {
                            // Cheque record order: method code, method, drawer, bank code, cheque
                            // number, due date, currency, amount without dots.
                            cheque.add(codforcobro);
                            cheque.add(numforcobro);
                            cheque.add(codigo1.getText().toString());
                            cheque.add(codbankE);
                            cheque.add(codigo3.getText().toString());
                            cheque.add(codigo4.getText().toString());
                            cheque.add(codigo5.getText().toString());
                            cheque.add(codigo6.getText().toString().replace(".",""));
                            PasarDatos(cheque);

                        }
                    }

                }

            }

        }
        // Card needs type, number and amount but has no change check. The third item is codbankE,
        // which holds whatever ConsultarTT or ConsultarBanco last resolved.
        if (numforcobro.equals("TAR")){
            if (codigo1.getText().toString().equals("")||codigo2.getText().toString().equals("")||codigo4.getText().toString().equals("")){
                Toast.makeText(this, "Complete los campos vacios", Toast.LENGTH_SHORT).show();
            }else {
                tarjeta.add(codforcobro);
                tarjeta.add(numforcobro);
                tarjeta.add(codbankE);
                tarjeta.add(codigo2.getText().toString());
                tarjeta.add(codigo3.getText().toString());
                tarjeta.add(codigo4.getText().toString().replace(".",""));
                PasarDatos(tarjeta);

            }

        }
        if (numforcobro.equals("NC")){
            if (codigo2.getText().toString().equals("")||codigo4.getText().toString().equals("")){
                Toast.makeText(this, "Complete los campos vacios", Toast.LENGTH_SHORT).show();
            }else {
                // Credit note record: method code, method, fixed voucher text, number, currency,
                // amount without dots.
                nota.add(codforcobro);
                nota.add(numforcobro);
                nota.add(codigo1.getText().toString());
                nota.add(codigo2.getText().toString());
                nota.add(codigo3.getText().toString());
                nota.add(codigo4.getText().toString().replace(".",""));
                PasarDatos(nota);

            }
        }

        // Any other code, for example "TRF", takes this branch, with the same change check as
        // cheques but applied to codigo2.
        if (!(numforcobro.equals("EFE")||numforcobro.equals("CHE")||numforcobro.equals("TAR")||numforcobro.equals("NC"))){
            String validarCodigo2=codigo2.getText().toString();
            int valorCodigo2= validarCodigo2.equals("")?0:Integer.parseInt(validarCodigo2.replace(".",""));
            int monetotal=valorCodigo2-controlVuelto;
            if (monetotal>0){
                Toast.makeText(this,"No puede haber Vuelto, favor ingresar el monto exacto",Toast.LENGTH_SHORT).show();
            }else {
                if (codigo1.getText().toString().equals("")||codigo2.getText().toString().equals("")){
                    Toast.makeText(this, "Complete los campos vacios", Toast.LENGTH_SHORT).show();
                }else {
                    // Generic record: method code, method, currency, amount without dots,
                    // observation.
                    def.add(codforcobro);
                    def.add(numforcobro);
                    def.add(codigo1.getText().toString());
                    def.add(codigo2.getText().toString().replace(".",""));
                    def.add(codigo3.getText().toString());
                    PasarDatos(def);

                }


            }

        }



    }
    /**
     * Reads the fields that follow the third and fourth '|' of the ctrlCheque entries into bankAnt
     * and nroAnt. Each entry overwrites both, until one matches the typed cheque number and bank,
     * so afterwards they hold that entry or else the last one. Both stay empty when the list is
     * empty.
     */
    public void controlDuplicado(){
        bankAnt="";
        nroAnt="";


        String cad;
        int contador=0;
        for (int i = 0; i < ctrlCheque.size(); i++) {

            cad = ctrlCheque.get(i);
            // The first three loops only move contador past bars one, two and three.
            for (int j = 0; j < cad.length();j++) {
                if(cad.charAt(j)=='|'){
                    contador=j+1;
                    break;
                }
            }
            for (int j = contador; j < cad.length();j++) {
                if(cad.charAt(j)=='|'){
                    contador=j+1;
                    break;
                }
            }
            for (int j = contador; j < cad.length();j++) {
                if(cad.charAt(j)=='|'){
                    contador=j+1;
                    break;
                }
            }
            for (int j = contador; j < cad.length();j++) {
                if(cad.charAt(j)=='|'){
                    // The end index j-1 drops the character just before the bar. For example, in
                    // "1 | CHE | X | 7 | 123 |" the text " 7 " becomes " 7" and then "7" after
                    // trim. A field with no character before its bar makes substring throw.
                    bankAnt=cad.substring(contador,j-1);

                    bankAnt=bankAnt.trim();
                    contador=j+1;
                    break;
                }
            }
            for (int j = contador; j < cad.length(); j++) {
                if (cad.charAt(j) == '|') {
                    nroAnt=cad.substring(contador,j-1);
                    nroAnt=nroAnt.trim();

                    break;
                }
            }
            // Stops at the first match, so AceptarFC sees that same pair and rejects the cheque.
            if (nroAnt.equals(codigo3.getText().toString())&&bankAnt.equals(codbankE)) break;

        }

    }

    /**
     * Sends the record as the "detalle" extra with RESULT_OK and closes the activity, so it is the
     * last step of each AceptarFC branch.
     */
    public void PasarDatos(ArrayList<String> detalle){

        Intent returnIntent = new Intent();

        returnIntent.putExtra("detalle",detalle);

        setResult(Activity.RESULT_OK, returnIntent);

        finish();

    }

    /**
     * An empty field opens the bank picker (request code 1, coduso 2); otherwise the typed number
     * is matched against NUMBANCO with trailing spaces removed. On a hit, codbankE gets CODBANCO
     * and the field shows the description; on a miss, the field is cleared and codbankE keeps its
     * old value.
     */
    public void ConsultarBanco() {

        if (codigo2.getText().toString().equals("")) {

            Intent intent = new Intent(this, BancoActivity.class);
            intent.putExtra("coduso", 2);
            startActivityForResult(intent, 1);
        } else {
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = admin.getWritableDatabase();
            String codigo = codigo2.getText().toString();
            Cursor fila = bd.rawQuery("SELECT CODBANCO, RTRIM(NUMBANCO), RTRIM(DESBANCO) from BANCO where RTRIM(NUMBANCO)=?", new String[]{codigo});
            if (fila.moveToFirst()) {
                codbankE = fila.getString(0);
                codigo2.setText(fila.getString(2));

            } else {
                codigo2.setText("");
                Toast.makeText(this, "No existe Banco con el codigo ingresado", Toast.LENGTH_SHORT).show();

            }
            fila.close();
            bd.close();
            admin.close();
        }
    }

    /**
     * Same flow for card types: request code 2 goes to TipoTarjetaActivity, and a hit stores
     * CODTARJETA in codbankE, the same field that banks use. A later Enter queries with whatever
     * text the field then holds.
     */
    public void ConsultarTT() {

        if (codigo1.getText().toString().equals("")) {

            Intent intent = new Intent(this, TipoTarjetaActivity.class);
            intent.putExtra("coduso", 2);
            startActivityForResult(intent, 2);
        } else {
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = admin.getWritableDatabase();
            String codigo = codigo1.getText().toString();
            Cursor fila = bd.rawQuery("SELECT CODTARJETA, RTRIM(NUMTIPOTARJE), RTRIM(DESTARJETA) from TIPOTARJETA where RTRIM(NUMTIPOTARJE)=?", new String[]{codigo});
            if (fila.moveToFirst()) {
                codbankE = fila.getString(0);
                codigo1.setText(fila.getString(2));

            } else {
                codigo1.setText("");
                Toast.makeText(this, "No existe el Tipo de Tarjeta con el codigo ingresado", Toast.LENGTH_SHORT).show();

            }
            fila.close();
            bd.close();
            admin.close();
        }
    }

    /**
     * Ends with RESULT_OK but no "detalle" extra, unlike PasarDatos.
     */
    public void atras(View view)
    {

        Intent returnIntent = new Intent();

        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }

    /**
     * Takes characters 0-1 as day, 3-4 as month and the rest as year, whatever the separators are,
     * and parses them strictly as dd/MM/yyyy. For example, day 31 in a 30-day month fails.
     */
    public boolean validarFecha(String fecha) {

        boolean correcto = false;

        try {
            // A string shorter than five characters throws here; the second catch shows the
            // exception and the method returns false.
            String d = fecha.substring(0,2);
            String m = fecha.substring(3,5);
            String a = fecha.substring(6,fecha.length());

            SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy");
            formatoFecha.setLenient(false);
            formatoFecha.parse(d+"/"+m+"/"+a);
            correcto = true;
        } catch (ParseException e) {
        } catch (Exception ex){
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
        return correcto;
    }
}
