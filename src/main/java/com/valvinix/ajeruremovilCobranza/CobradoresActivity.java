/*
 * Collector picker. onCreate reads coduso from the intent extras, and ConsultarCobradores loads
 * every COBRADOR row into ListaSQlite, which CustomAdapter then shows. Each change in buscob
 * filters the adapter again from the full list, and Enter is swallowed. Tapping a row cuts the
 * collector number out of the row's text, and PasarDatos returns it as the activity result unless
 * coduso is 1. The list is read once per onCreate.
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
 * Lists the collectors as "number  |  name". Tapping one returns its number under "datos"
 * unless coduso is 1.
 */
public class CobradoresActivity extends AppCompatActivity {

    /**
     * One "NUMCOBRADOR  |  DESCOBRADOR" line per collector, shared with CustomAdapter as its
     * unfiltered source.
     */
    ArrayList<String> ListaSQlite;

    ListView ListViewCobradores;
    EditText buscob;
    int coduso;
    private CustomAdapter mCustomAdapter;
    /**
     * Number of the last tapped collector, set just before PasarDatos reads it.
     */
    String numcobE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobradores);
        coduso=getIntent().getExtras().getInt("coduso");
        ListViewCobradores=(ListView)findViewById(R.id.ListViewCobradores);
        buscob= (EditText) findViewById(R.id.buscob);

        // Fills ListaSQlite, which the adapter on the next line takes as its data.
        ConsultarCobradores();

        mCustomAdapter = new CustomAdapter(CobradoresActivity.this, ListaSQlite);

        ListViewCobradores.setAdapter(mCustomAdapter);

        buscob.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters from the full list on every change, so deleting characters brings rows
                // back.
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        buscob.requestFocus();
        buscob.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });

        ListViewCobradores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // "7  |  JUAN PEREZ" gives "7", which LoginActivity matches against
                // RTRIM(NUMCOBRADOR).
                String cad = (String) ListViewCobradores.getItemAtPosition(pos);
                int fin = cad.indexOf('|');
                // replace removes every space, including any inside the number, not only the
                // padding around the bar.
                numcobE = cad.substring(0, fin).replace(" ", "");
                PasarDatos();

            }
        });
    }
    private void PasarDatos(){

        // coduso 1 (the menu) only lists. Any other value returns the number and finishes.
        if (coduso!=1){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("datos",numcobE);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

        }

    }

    private void ConsultarCobradores(){
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        // Both columns are right-trimmed, so stored padding does not appear in the row or in the
        // returned number.
        Cursor cob = bd.rawQuery("SELECT RTRIM(NUMCOBRADOR), RTRIM(DESCOBRADOR) FROM COBRADOR",null);

        // With no collectors the list stays empty.
        if(cob.moveToFirst())
        {
            do {
                ListaSQlite.add(cob.getString(0)+"  |  "+cob.getString(1));
            }while(cob.moveToNext());
        }
        cob.close();
        bd.close();
    }
}
