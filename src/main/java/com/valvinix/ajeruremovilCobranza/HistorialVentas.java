/*
 * Serves as the sales-history menu screen. onCreate reads the user and coduser extras from the
 * launching intent, and each button handler opens one history screen. Only Detalles forwards
 * coduser (under the key "codUser") and only Resumen forwards user, while Ventas and Notificacion
 * pass nothing. The handlers rely on onCreate having stored both values first.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class HistorialVentas extends AppCompatActivity {

    TextView textView;
    String user,coduser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_ventas);

        textView = (TextView) findViewById(R.id.textView41);
        Bundle bundle = this.getIntent().getExtras();
        user = bundle.getString("user");
        coduser = bundle.getString("coduser");
    }

    public void Ventas(View v) {
        Intent i = new Intent(HistorialVentas.this, HistorialVentas_Ventas.class);
        startActivity(i);
    }

    public void Detalles(View v) {
        Intent i = new Intent(HistorialVentas.this, HistorialVentas_Detalle.class);
        i.putExtra("codUser",coduser);
        startActivity(i);
    }

    public void Notificacion(View v) {
        Intent i = new Intent(HistorialVentas.this, HistorialVentas_Notificacion.class);
        startActivity(i);
    }

    public void Resumen(View v) {
        Intent i = new Intent(HistorialVentas.this, HistorialVentas_Resumen.class);
        i.putExtra("user", user);
        startActivity(i);
    }
}
