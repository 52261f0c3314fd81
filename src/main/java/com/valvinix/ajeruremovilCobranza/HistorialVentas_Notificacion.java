/*
 * Reads every collection notice from the local SQLite database, joining each one to its client and
 * notice type. Each row becomes one display string, and the strings are shown in a plain ListView
 * with a count beside it. The list is built once, from onCreate, and nothing reloads it later.
 */
package com.valvinix.ajeruremovilCobranza;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the collection notices stored in NOTIFICACIONCOBRANZA as "client  |  notice type  |  date
 * | sent".
 */
public class HistorialVentas_Notificacion extends AppCompatActivity {
    ListView ListViewNotificaciones;
    ArrayAdapter adapter;
    /**
     * Holds the display strings. Notificaciones builds a fresh list each time it is called.
     */
    ArrayList<String> ListaSQlite;
    public TextView cantnot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_ventas_notificacion);

        ListViewNotificaciones = (ListView) findViewById(R.id.lista);
        cantnot = (TextView) findViewById(R.id.cantnot);

        Notificaciones();
    }

    private void Notificaciones() {
        ListaSQlite = new ArrayList<String>();
        // Rows added, always equal to ListaSQlite.size(). It is shown as "Cant.: n", which is 0
        // when the query returns nothing.
        int cant = 0;
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();

        // A notice whose client or type is missing on the device is not listed.
        Cursor notif = bd.rawQuery(
                "SELECT RTRIM(CL.NOMBRE), RTRIM(CL.APELLIDO), RTRIM(T.DESTIPONOTIFICACION), N.FECHANOTIFICACION, N.ENVIADO \n" +
                        "FROM NOTIFICACIONCOBRANZA N \n" +
                        "INNER JOIN CLIENTES CL ON N.CODCLIENTE = CL.CODCLIENTE \n" +
                        "INNER JOIN TIPONOTIFICACION T ON N.CODTIPONOTIFICACION = T.CODTIPONOTIFICACION \n" +
                        "ORDER BY N.CODNOTIFICACION", null);

        if (notif.moveToFirst()) {
            do {
                // Name and surname are joined by one space and the other columns by "  |  ".
                // ENVIADO is shown exactly as stored.
                ListaSQlite.add(notif.getString(0) + " " + notif.getString(1) + "  |  " + notif.getString(2) + "  |  " + notif.getString(3) + "  |  " + notif.getString(4));
                cant++;
            } while (notif.moveToNext());
        }
        notif.close();
        // The cursor is read completely before the database closes, so the adapter holds only
        // strings.
        bd.close();

        cantnot.setText("Cant.: " + cant);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNotificaciones.setAdapter(adapter);
    }
}
