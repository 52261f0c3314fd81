/*
 * Builds a pick list of payment forms. ConsultarFormaCobro must fill ListaSQlite before the
 * CustomAdapter is built on it. Text typed in the search box narrows the list, and a tap cuts the
 * form's number out of the row and gives it to PasarDatos, which returns it to the caller and
 * closes the screen.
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
 * Lists the payment forms as "number  |  description". Tapping one returns its number under
 * "datos" unless coduso is 1.
 */
public class TipoFormaCobro extends AppCompatActivity {

    ArrayList<String> ListaSQlite;

    ListView ListViewFormaCobro;
    EditText busforcob;
    int coduso;
    private CustomAdapter mCustomAdapter;
    String numforcobroE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipo_forma_cobro);
        // getInt gives 0 when "coduso" is absent, and 0 is not 1, so a caller that passes nothing
        // still gets a result back.
        coduso=getIntent().getExtras().getInt("coduso");
        ListViewFormaCobro=(ListView)findViewById(R.id.ListViewFormaCobro);
        busforcob= (EditText) findViewById(R.id.busforcob);

        // This has to come before the adapter line, because ListaSQlite is only created inside
        // ConsultarFormaCobro; in the other order the adapter would get null.
        ConsultarFormaCobro();

        mCustomAdapter = new CustomAdapter(TipoFormaCobro.this, ListaSQlite);

        ListViewFormaCobro.setAdapter(mCustomAdapter);

        busforcob.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text is filtered again on every change; how a row matches is
                // decided by CustomAdapter.
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        busforcob.requestFocus();
        busforcob.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Enter is consumed on key down so it does nothing here; the filter has
                    // already run from the text watcher.
                    return true;
                }
                return false;
            }
        });

        ListViewFormaCobro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // "EFE  |  EFECTIVO" gives "EFE", which CobranzaDetalle matches against
                // RTRIM(NUMFORCOBRO) and TipoFormaCobroDetalle uses to pick the form's layout.
                String cad = (String) ListViewFormaCobro.getItemAtPosition(pos);
                int fin = cad.indexOf('|');
                // For "EFE  |  EFECTIVO", fin is 5, substring(0, 5) is "EFE  ", and removing the
                // spaces leaves "EFE".
                numforcobroE = cad.substring(0, fin).replace(" ", "");
                PasarDatos();

            }
        });
    }
    private void PasarDatos(){

        // With coduso 1 a tap neither sets a result nor finishes, so the list is only for viewing.
        if (coduso!=1){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("datos",numforcobroE);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

        }

    }

    private void ConsultarFormaCobro(){
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        Cursor forcob = bd.rawQuery("SELECT RTRIM(NUMFORCOBRO), RTRIM(DESFORCOBRO) FROM TIPOFORMACOBRO",null);

        // On an empty table moveToFirst is false, which leaves the list empty rather than null.
        if(forcob.moveToFirst())
        {
            do {
                ListaSQlite.add(forcob.getString(0)+"  |  "+forcob.getString(1));
            }while(forcob.moveToNext());
        }
        forcob.close();
        bd.close();
    }
}
