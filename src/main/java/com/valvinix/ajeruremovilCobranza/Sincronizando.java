package com.valvinix.ajeruremovilCobranza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

/**
 * Lets the user pick the sections to download and opens Sincronizacion with one "checkBoxN"
 * boolean per section, under the numbers Sincronizacion reads. Sections 3 and 14 to 17 are read
 * there but never run, so they have no checkbox and arrive as false.
 */
public class Sincronizando extends AppCompatActivity {

    CheckBox checkBox1, checkBox2, checkBox4, checkBox5, checkBox6, checkBox7, checkBox8, checkBox9,
            checkBox10, checkBox11, checkBox12, checkBox13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sincronizando);

        checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
        checkBox2 = (CheckBox) findViewById(R.id.checkBox2);
        checkBox4 = (CheckBox) findViewById(R.id.checkBox4);
        checkBox5 = (CheckBox) findViewById(R.id.checkBox5);
        checkBox6 = (CheckBox) findViewById(R.id.checkBox6);
        checkBox7 = (CheckBox) findViewById(R.id.checkBox7);
        checkBox8 = (CheckBox) findViewById(R.id.checkBox8);
        checkBox9 = (CheckBox) findViewById(R.id.checkBox9);
        checkBox10 = (CheckBox) findViewById(R.id.checkBox10);
        checkBox11 = (CheckBox) findViewById(R.id.checkBox11);
        checkBox12 = (CheckBox) findViewById(R.id.checkBox12);
        checkBox13 = (CheckBox) findViewById(R.id.checkBox13);
    }

    public void Sincronizar(View v) {
        Intent i = new Intent(Sincronizando.this, Sincronizacion.class);
        i.putExtra("checkBox1", checkBox1.isChecked());   // clientes
        i.putExtra("checkBox2", checkBox2.isChecked());   // formas de cobro
        i.putExtra("checkBox4", checkBox4.isChecked());   // numeros de recibo
        i.putExtra("checkBox5", checkBox5.isChecked());   // monedas
        i.putExtra("checkBox6", checkBox6.isChecked());   // empresa
        i.putExtra("checkBox7", checkBox7.isChecked());   // cuentas pendientes
        i.putExtra("checkBox8", checkBox8.isChecked());   // tipos de comprobante
        i.putExtra("checkBox9", checkBox9.isChecked());   // cobradores
        i.putExtra("checkBox10", checkBox10.isChecked()); // tipos de cliente
        i.putExtra("checkBox11", checkBox11.isChecked()); // tipos de notificacion
        i.putExtra("checkBox12", checkBox12.isChecked()); // bancos
        i.putExtra("checkBox13", checkBox13.isChecked()); // tarjetas
        startActivity(i);
        finish();
    }
}
