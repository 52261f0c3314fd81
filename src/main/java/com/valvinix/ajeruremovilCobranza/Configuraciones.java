/*
 * Loads the company name, RUC and address from CONFIGURACION into the edit fields when the screen
 * opens. Guardar writes the typed texts back and closes the screen. No field is checked, so an
 * empty field is saved as an empty string.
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
 * Drawer "ajustes": the company data that receipts and summaries print, kept in CONFIGURACION
 * (DESEMPRESA, RUCCONTRIBUYENTE, DIRECCION).
 */
public class Configuraciones extends AppCompatActivity {

    private EditText desempresa, ruccontribuyente, direccion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuraciones);
        desempresa = (EditText) findViewById(R.id.desempresa);
        ruccontribuyente = (EditText) findViewById(R.id.ruccontribuyente);
        direccion = (EditText) findViewById(R.id.direccion);
        TraerDatosEmpresa();
    }

    private void TraerDatosEmpresa()
    {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getReadableDatabase();
        // RTRIM removes trailing padding before display; what is saved is the field text as typed.
        Cursor config = bd.rawQuery("SELECT RTRIM(DESEMPRESA), RTRIM(RUCCONTRIBUYENTE), RTRIM(DIRECCION) FROM CONFIGURACION", null);
        // Without a CONFIGURACION row the fields stay empty, and saving then updates no row.
        if (config.moveToFirst())
        {
            desempresa.setText(config.getString(0));
            ruccontribuyente.setText(config.getString(1));
            direccion.setText(config.getString(2));
        }
        config.close();
        bd.close();
    }

    public void Guardar(View view)
    {
        ContentValues valores = new ContentValues();
        valores.put("DESEMPRESA", desempresa.getText().toString());
        valores.put("RUCCONTRIBUYENTE", ruccontribuyente.getText().toString());
        valores.put("DIRECCION", direccion.getText().toString());
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        // A null WHERE updates every CONFIGURACION row and leaves the connection columns that
        // ConfigAvanzada edits untouched.
        bd.update("CONFIGURACION", valores, null, null);
        bd.close();
        Toast.makeText(this, "Datos guardados", Toast.LENGTH_SHORT).show();
        // Closing right after saving means reopening the screen reads the values back from the
        // table.
        finish();
    }
}
