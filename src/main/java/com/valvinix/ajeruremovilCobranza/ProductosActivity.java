/*
 * A product list screen. It loads products that have a PRODUCTOSUCURSAL row with stock above zero
 * as "BARCODE  |  DESCRIPTION" strings and shows them through CustomAdapter. Typing filters the
 * loaded list, and pressing Enter replaces it with a prefix search over all products. Tapping a
 * row extracts the barcode. With coduso 1 it opens ProductosDetalle for that product; otherwise it
 * returns the barcode to the caller as "datos" and closes. ConsultarProductos must run before the
 * first adapter is created, because it builds ListaSQlite and sets the header count.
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

public class ProductosActivity extends AppCompatActivity {

    ListView ListViewProductos;
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    private CustomAdapter mCustomAdapter;
    EditText buspro;
    String codbarraE;
    /**
     * Read from the "coduso" extra. A value of 1 opens the detail screen, and any other value
     * returns the picked barcode.
     */
    int coduso;
    TextView productos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);

        Bundle bundle = getIntent().getExtras();
        // When "coduso" is missing, getInt gives 0, which selects the return-to-caller mode.
        coduso   = bundle.getInt("coduso");

        ListViewProductos = (ListView) findViewById(R.id.ListViewProductos);
        // The search field is bound to the view id buscli in the products layout.
        buspro = (EditText)findViewById(R.id.buscli);
        productos = (TextView)findViewById(R.id.productos);

        ConsultarProductos();

        mCustomAdapter = new CustomAdapter(this, ListaSQlite); //CustomAdapter Class is used for ListView with Search
        ListViewProductos.setAdapter(mCustomAdapter);

        buspro.addTextChangedListener(new TextWatcher() {
            @Override       //this is used for every character typed, here CustomAdapter is used to filter
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Filters the current adapter on each keystroke. After an Enter search, that
                // adapter holds the search results rather than the stock list.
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
        buspro.requestFocus();
        buspro.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View arg0, int keycode, KeyEvent keyevent) {
                if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keycode == KeyEvent.KEYCODE_ENTER)) {
                    // Enter key-down runs a database search with the typed text and is consumed.
                    FiltrarProductos();
                    return true;
                }
                return false;
            }
        });

        ListViewProductos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                String linea = (String) ListViewProductos.getItemAtPosition(pos);
                int fin = linea.indexOf('|');
                // Takes the text before the first '|' with every space removed. For example,
                // "7840001  |  Leche" gives "7840001".
                codbarraE = linea.substring(0, fin).replace(" ", "");
                PasarDatos();

            }
        });
    }

    private void PasarDatos() {
        if(coduso == 1){
            Intent i = new Intent(this, ProductosDetalle.class);
            i.putExtra("codbarraE", codbarraE);
            // Opens the detail screen with request code 1 and keeps this list open underneath.
            startActivityForResult(i, 1);
        }else{

            //Pasar datos de Activity
            Intent returnIntent = new Intent();
            // The caller reads the barcode from "datos" in its onActivityResult.
            returnIntent.putExtra("datos", codbarraE);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    private void ConsultarProductos()
    {
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();

        Cursor produ = bd.rawQuery(
                "SELECT  RTRIM(P.CODIGOBARRA), RTRIM(P.DESPRODUCTO) FROM PRODUCTOS P " +
                        "JOIN PRODUCTOSUCURSAL PS ON P.CODPRODUCTO = PS.CODPRODUCTO WHERE PS.CANTIDAD > 0 ",null);
        if (produ.moveToFirst()) {
            //muestreo de los datos
            do {
                ListaSQlite.add(produ.getString(0) + "  |  " + produ.getString(1));
            } while (produ.moveToNext());
        }
        produ.close();

        // Counts every product in PRODUCTOS, including those without stock. The header number can
        // therefore differ from the number of listed rows.
        Cursor cant = bd.rawQuery(
                "SELECT COUNT(CODPRODUCTO) FROM PRODUCTOS",null);
        if (cant.moveToFirst()) {
            productos.setText("PRODUCTOS: "+cant.getString(0));
        }
        cant.close();
        bd.close();

    }

    private void FiltrarProductos()
    {
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();

        // The typed text is used as a prefix. For example, "lec" becomes "lec%" and matches any
        // description or barcode starting with it.
        String nombre = buspro.getText().toString();

        // Unlike the initial load, this search has no stock filter and sorts by barcode.
        Cursor produ = bd.rawQuery(
                "SELECT  RTRIM(CODIGOBARRA), RTRIM(DESPRODUCTO) FROM PRODUCTOS " +
                        "WHERE DESPRODUCTO LIKE ? OR CODIGOBARRA LIKE ? " +
                        "ORDER BY CODIGOBARRA", new String[]{nombre + "%", nombre + "%"});
        if (produ.moveToFirst()) {
            //muestreo de los datos
            do {
                ListaSQlite.add(produ.getString(0) + "  |  " + produ.getString(1));
            } while (produ.moveToNext());
        }
        // Replaces the list's CustomAdapter with a new one holding the search results, so typing
        // filters these results.
        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewProductos.setAdapter(mCustomAdapter);

        // The cursor is closed after the adapter is set, because the list holds copied strings and
        // does not depend on the cursor.
        produ.close();
        bd.close();

    }
}
