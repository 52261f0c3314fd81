/*
 * Client picker. onCreate reads coduso from the intent extras, and ConsultarClientes loads every
 * CLIENTES row into ListaSQlite, which CustomAdapter then shows. Each change in buscli filters the
 * adapter again from the full list, and Enter is swallowed. Tapping a row cuts the client number
 * out of the row's text, and PasarDatos returns it as the activity result unless coduso is 1. The
 * list is read once per onCreate.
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
 * Lists the clients as "number  |  name surname". Tapping one returns its number under "datos"
 * unless coduso is 1.
 */
public class ClientesActivity extends AppCompatActivity {

    /**
     * One "NUMCLIENTE  |  NOMBRE APELLIDO" line per client; CustomAdapter keeps this same list
     * object as its unfiltered source.
     */
    ArrayList<String> ListaSQlite;

    ListView ListViewClientes;
    EditText buscli;
    int coduso;
    private CustomAdapter mCustomAdapter;
    /**
     * Number of the last tapped client, set just before PasarDatos sends it back.
     */
    String numcliE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientes);
        coduso=getIntent().getExtras().getInt("coduso");
        ListViewClientes=(ListView)findViewById(R.id.ListViewClientes);
        buscli= (EditText) findViewById(R.id.buscli);

        // Must come before the adapter is built, since the adapter takes ListaSQlite as it is at
        // that moment.
        ConsultarClientes();

        mCustomAdapter = new CustomAdapter(ClientesActivity.this, ListaSQlite);

        ListViewClientes.setAdapter(mCustomAdapter);

        buscli.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters from the full list on every change, so the search matches the name as
                // well as the number.
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        buscli.requestFocus();
        buscli.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });

        ListViewClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // "80012345-6  |  JUAN PEREZ" gives "80012345-6", the client's RTRIM(NUMCLIENTE).
                String cad = (String) ListViewClientes.getItemAtPosition(pos);
                int fin = cad.indexOf('|');
                // trim only cuts the ends, so the number keeps its inner characters as stored,
                // which is what the callers compare with RTRIM(NUMCLIENTE).
                numcliE = cad.substring(0, fin).trim();
                PasarDatos();

            }
        });
    }
    private void PasarDatos(){

        // coduso 1 (the menu) only lists. Any other value returns the number and finishes.
        if (coduso!=1){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("datos",numcliE);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

        }

    }

    private void ConsultarClientes(){
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        // IFNULL makes a client without a surname read "number  |  name " with a trailing space
        // rather than "null".
        Cursor cli = bd.rawQuery("SELECT RTRIM(NUMCLIENTE), RTRIM(NOMBRE), IFNULL(RTRIM(APELLIDO),'') FROM CLIENTES",null);

        // With no clients the list stays empty and the screen has nothing to tap.
        if(cli.moveToFirst())
        {
            do {
                ListaSQlite.add(cli.getString(0)+"  |  "+cli.getString(1)+" "+cli.getString(2));
            }while(cli.moveToNext());
        }
        cli.close();
        bd.close();
    }
}
