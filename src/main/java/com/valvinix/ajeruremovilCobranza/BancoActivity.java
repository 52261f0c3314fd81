/*
 * Bank picker. onCreate reads coduso from the intent extras, and ConsultarBancos loads every BANCO
 * row into ListaSQlite, which CustomAdapter then shows. Each change in busbanco filters the
 * adapter again from the full list. Tapping a row cuts the bank number out of the row's text, and
 * PasarDatos returns it as the activity result or, for coduso 1, does nothing. The list is read
 * once per onCreate, so banks changed later only appear when the screen is opened again.
 */
package com.valvinix.ajeruremovilCobranza;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the banks as "number  |  description". Tapping one returns its number under "datos"
 * unless coduso is 1.
 */
public class BancoActivity extends AppCompatActivity {

    /**
     * One "NUMBANCO  |  DESBANCO" line per bank; CustomAdapter keeps this same list object as its
     * unfiltered source.
     */
    ArrayList<String> ListaSQlite;

    ListView ListViewBanco;
    EditText busbanco;
    int coduso;
    private CustomAdapter mCustomAdapter;
    /**
     * Number of the last tapped bank, set in the click listener just before PasarDatos reads it.
     */
    String numbancoE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banco);
        coduso=getIntent().getExtras().getInt("coduso");
        ListViewBanco=(ListView)findViewById(R.id.ListViewBanco);
        busbanco= (EditText) findViewById(R.id.busbanco);

        // ListaSQlite has to be filled before the adapter is built on it.
        ConsultarBancos();

        mCustomAdapter = new CustomAdapter(BancoActivity.this, ListaSQlite);

        ListViewBanco.setAdapter(mCustomAdapter);

        busbanco.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change filters from the full list, not from the previous result, so
                // deleting characters brings rows back; Filter does the matching off the UI thread
                // and publishes on it.
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        busbanco.requestFocus();
        // Enter is consumed, so it does nothing in the search field.
        busbanco.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });

        ListViewBanco.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // "12  |  BANCO NACIONAL" gives "12", which TipoFormaCobroDetalle.ConsultarBanco
                // matches against RTRIM(NUMBANCO).
                String cad = (String) ListViewBanco.getItemAtPosition(pos);
                int fin = cad.indexOf('|');
                // replace removes every space, including any inside the number, where
                // ClientesActivity only trims the ends.
                numbancoE = cad.substring(0, fin).replace(" ", "");
                PasarDatos();

            }
        });
    }
    private void PasarDatos(){

        // coduso 1 keeps the screen open after a tap. Any other value returns the number and
        // finishes.
        if (coduso!=1){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("datos",numbancoE);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

        }

    }

    /**
     * Both columns are right-trimmed before joining, so padding stored in NUMBANCO does not end up
     * between the number and the bar.
     */
    private void ConsultarBancos(){
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        Cursor ban = bd.rawQuery("SELECT RTRIM(NUMBANCO), RTRIM(DESBANCO) FROM BANCO",null);

        // moveToFirst is false when BANCO has no rows; the list then stays empty and the screen
        // shows nothing to tap.
        if(ban.moveToFirst())
        {
            do {
                ListaSQlite.add(ban.getString(0)+"  |  "+ban.getString(1));
            }while(ban.moveToNext());
        }
        ban.close();
        bd.close();
    }
}
