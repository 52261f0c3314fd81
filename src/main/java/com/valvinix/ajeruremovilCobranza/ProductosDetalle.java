/*
 * Looks up one product by the barcode passed in the "codbarraE" extra. It fills three text views
 * with the barcode, the description and a stock total grouped with dots. The query runs once, in
 * onCreate, after the views are found. If no product matches, the views keep their layout text.
 */
package com.valvinix.ajeruremovilCobranza;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Shows the product whose barcode comes in "codbarraE": barcode, description and the stock summed
 * over its PRODUCTOSUCURSAL rows.
 */
public class ProductosDetalle extends AppCompatActivity {

    TextView codbarra, desproducto, stock;
    String codbarraE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos_detalle);

        Bundle bundle = getIntent().getExtras();
        // getExtras() is used directly, so the activity must be started with this extra in its
        // intent.
        codbarraE = bundle.getString("codbarraE");

        codbarra = (TextView) findViewById(R.id.codbarra);
        desproducto = (TextView) findViewById(R.id.desproducto);
        stock = (TextView) findViewById(R.id.stock);

        ConsultarProducto();
    }

    private void ConsultarProducto() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();

        // The LEFT JOIN with IFNULL keeps a product that has no branch rows and reports 0 for its
        // stock. Grouping by CODPRODUCTO gives one row per product, and only the first row is
        // shown if a barcode repeats.
        Cursor produ = bd.rawQuery(
                "SELECT RTRIM(P.CODIGOBARRA), RTRIM(P.DESPRODUCTO), IFNULL(SUM(PS.CANTIDAD), 0) FROM PRODUCTOS P " +
                        "LEFT JOIN PRODUCTOSUCURSAL PS ON P.CODPRODUCTO = PS.CODPRODUCTO " +
                        "WHERE RTRIM(P.CODIGOBARRA) = ? GROUP BY P.CODPRODUCTO", new String[]{codbarraE});
        if (produ.moveToFirst()) {
            codbarra.setText(produ.getString(0));
            desproducto.setText(produ.getString(1));
            stock.setText(ponerPuntos(produ.getDouble(2)));
        }
        produ.close();
        bd.close();
    }

    public String ponerPuntos(double cifra) {
        // The pattern groups with the default locale's separator, and the replace turns a comma
        // into '.'. With an English-style locale, 1500000 formats as "1,500,000" and becomes
        // "1.500.000".
        DecimalFormat formatea = new DecimalFormat("###,###.##");
        return formatea.format(cifra).replace(",", ".");
    }
}
