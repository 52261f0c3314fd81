/*
 * Loads the four server-connection columns from CONFIGURACION into the edit fields when the screen
 * opens. Guardar writes the typed texts back to CONFIGURACION, passes the same texts to
 * MainActivity's setters and closes the screen. Nothing is checked: empty or malformed entries are
 * stored as typed.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Drawer "admin": the server connection kept in CONFIGURACION (DIRECCIONIP, INSTANCIASQL,
 * USUARIOSQL, PASSSQL). Saving also hands it to MainActivity, so the next ConexionBD() uses it.
 */
public class ConfigAvanzada extends AppCompatActivity {

    private EditText direccionip, instanciasql, usuariosql, passsql;
    /**
     * Used only in Guardar, to pass on the new connection values.
     */
    MainActivity Main = new MainActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_avanzada);
        direccionip = (EditText) findViewById(R.id.direccionip);
        instanciasql = (EditText) findViewById(R.id.instanciasql);
        usuariosql = (EditText) findViewById(R.id.usuariosql);
        passsql = (EditText) findViewById(R.id.passsql);
        TraerDatosConexion();
    }

    private void TraerDatosConexion()
    {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();
        // RTRIM removes stored trailing padding before the values are shown; the saved values are
        // not trimmed.
        Cursor config = bd.rawQuery("SELECT RTRIM(DIRECCIONIP), RTRIM(INSTANCIASQL), RTRIM(USUARIOSQL), RTRIM(PASSSQL) FROM CONFIGURACION", null);
        // Without a CONFIGURACION row the fields stay empty, and Guardar's update then changes no
        // row.
        if (config.moveToFirst())
        {
            direccionip.setText(config.getString(0));
            instanciasql.setText(config.getString(1));
            usuariosql.setText(config.getString(2));
            passsql.setText(config.getString(3));
        }
        config.close();
        bd.close();
    }

    public void Guardar(View view)
    {
        ContentValues valores = new ContentValues();
        valores.put("DIRECCIONIP", direccionip.getText().toString());
        valores.put("INSTANCIASQL", instanciasql.getText().toString());
        valores.put("USUARIOSQL", usuariosql.getText().toString());
        valores.put("PASSSQL", passsql.getText().toString());
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        // With a null WHERE every CONFIGURACION row is updated, while TraerDatosConexion only
        // shows the first.
        bd.update("CONFIGURACION", valores, null, null);
        bd.close();
        // The values are handed over after the local write, exactly as typed.
        Main.setIp(direccionip.getText().toString());
        Main.setBasedatos(instanciasql.getText().toString());
        Main.setUsuariobd(usuariosql.getText().toString());
        Main.setPassbd(passsql.getText().toString());
        Toast.makeText(this, "Datos guardados", Toast.LENGTH_SHORT).show();
        finish();
    }
}
