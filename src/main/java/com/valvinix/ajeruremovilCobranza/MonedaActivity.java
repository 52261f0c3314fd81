/*
 * A currency picker screen. It loads every row of MONEDA into "CODE  |  DESCRIPTION" strings and
 * shows them through CustomAdapter, which busmon filters as the user types. Tapping a row extracts
 * the code. When coduso is not 1, the code goes back to the caller as the "datos" extra with
 * RESULT_OK and the screen closes. ConsultarMonedas must fill ListaSQlite before the adapter is
 * built, since the adapter wraps that list.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MonedaActivity extends AppCompatActivity {

    ListView ListViewMonedas;
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    private CustomAdapter mCustomAdapter;
    EditText busmon;
    String nummonE;
    /**
     * Read from the "coduso" extra. A value of 1 makes taps do nothing, and any other value
     * returns the tapped code to the caller.
     */
    int coduso;
    TextView monedas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monedas);

        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt gives 0 when "coduso" is absent, which selects the return-to-caller mode.
        coduso   = bundle.getInt("coduso");

        ListViewMonedas = (ListView) findViewById(R.id.ListViewMonedas);
        busmon = (EditText)findViewById(R.id.busmon);
        monedas = (TextView)findViewById(R.id.monedas);

        // Must run before the CustomAdapter is created, because it replaces ListaSQlite with the
        // freshly loaded list.
        ConsultarMonedas();

        mCustomAdapter = new CustomAdapter(this, ListaSQlite); //CustomAdapter Class is used for ListView with Search
        ListViewMonedas.setAdapter(mCustomAdapter);

        busmon.addTextChangedListener(new TextWatcher() {
            @Override       //this is used for every character typed, here CustomAdapter is used to filter
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
               // Every keystroke re-filters the adapter over the full loaded list with the current
               // text. No database query runs here.
               mCustomAdapter.getFilter().filter(arg0);
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        busmon.requestFocus();
        busmon.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View arg0, int keycode, KeyEvent keyevent) {
                // The Enter key-down is consumed so it adds nothing to the field. No search is
                // triggered, unlike the products screen.
                if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keycode == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });

        ListViewMonedas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                // Rows look like "USD  |  Dollar". The code is the text before the first '|' with
                // all spaces removed, giving "USD". Every row built in ConsultarMonedas contains the
                // '|', so indexOf never returns -1 here.
                String linea = (String) ListViewMonedas.getItemAtPosition(pos);
                int fin = linea.indexOf('|');
                nummonE = linea.substring(0, fin).replace(" ", "");
                PasarDatos();

            }
        });
    }

    private void PasarDatos() {
        // In mode 1 a tap is ignored, and the activity stays open.
        if(coduso == 1){

        }else{
            //Pasar datos de Activity
            Intent returnIntent = new Intent();
            // The caller reads the code from "datos" in its onActivityResult, and finish() then
            // returns control to it.
            returnIntent.putExtra("datos", nummonE);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    private void ConsultarMonedas()
    {
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        // RTRIM strips trailing spaces, so the code and description carry no padding. An empty
        // table leaves moveToFirst false and the list empty.
        Cursor mon = bd.rawQuery(
                "SELECT  RTRIM(NUMMONEDA), RTRIM(DESMONEDA) FROM MONEDA",null);
        if (mon.moveToFirst()) {
            //muestreo de los datos
            do {
                // The "  |  " separator must stay in step with the parsing in onItemClick.
                ListaSQlite.add(mon.getString(0) + "  |  " + mon.getString(1));
            } while (mon.moveToNext());
        }
        mon.close();
        // The cursor and database are closed before the list is shown, because only the copied
        // strings are used afterwards.
        bd.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
