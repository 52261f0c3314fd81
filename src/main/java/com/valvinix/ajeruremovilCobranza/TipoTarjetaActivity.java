/*
 * Lists the card types stored in SQLite, filters the list as the user types and returns the number
 * of the chosen type. ConsultarTarjetas must run before the adapter is built, since it creates
 * ListaSQlite as "number  |  description" rows. A tap takes the text before the first bar and
 * drops its spaces; unless coduso is 1, it sends that text back as "datos" with RESULT_OK.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TipoTarjetaActivity extends AppCompatActivity {

    ArrayList<String> ListaSQlite;

    ListView ListViewTarjeta;
    EditText bustar;
    ArrayAdapter adapter;
    TextView tarjetas;
    /**
     * Controls whether a tap returns a result: any value except 1 does.
     */
    int coduso;
    // Custom Adapter
    private CustomAdapter mCustomAdapter;
    String codtarjeta, numtarE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipo_tarjeta);
        coduso=getIntent().getExtras().getInt("coduso");
        ListViewTarjeta=(ListView)findViewById(R.id.ListViewTarjeta);
        bustar= (EditText) findViewById(R.id.bustar);
        tarjetas = (TextView) findViewById(R.id.tarjeta);

        ConsultarTarjetas();

        mCustomAdapter = new CustomAdapter(TipoTarjetaActivity.this, ListaSQlite);

        ListViewTarjeta.setAdapter(mCustomAdapter);

        bustar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-filters the adapter; how rows match is decided inside
                // CustomAdapter.
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        bustar.requestFocus();
        // Enter key-downs are consumed, so they have no effect in the search field.
        bustar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Consume the key press
                    return true;
                }
                return false;
            }
        });

        ListViewTarjeta.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // For example, "12  |  CREDITO" yields "12", which ConsultarTT matches against
                // NUMTIPOTARJE with trailing spaces removed.
                String cad = (String) ListViewTarjeta.getItemAtPosition(pos);
                int fin = cad.indexOf('|');
                numtarE = cad.substring(0, fin).replace(" ", "");
                PasarDatos();

            }
        });
    }
    private void PasarDatos(){

        // With coduso 1, a tap does nothing and the activity stays open.
        if (coduso!=1){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("datos",numtarE);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

        }

    }

    private void ConsultarTarjetas(){
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        Cursor tar = bd.rawQuery("SELECT CODTARJETA, RTRIM(NUMTIPOTARJE), RTRIM(DESTARJETA) FROM TIPOTARJETA",null);



        if(tar.moveToFirst())
        {
            do {
                ListaSQlite.add(tar.getString(1)+"  |  "+tar.getString(2));
                codtarjeta=tar.getString(0);
            }while(tar.moveToNext());
        }
        tar.close();
        bd.close();
    }

    /**
     * Keeps the default behaviour, which finishes with RESULT_CANCELED and no data, so the
     * caller's OK-only handling ignores it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
