/*
 * A menu fragment that inflates its layout and shows the user name from its arguments. It keeps
 * the "coduser" argument and wires seven image buttons, each of which starts another activity. The
 * cobranza and history buttons pass the user code and name along. The clients, products and
 * responsa buttons pass a coduso flag of 1, and the sync button passes no extras. The fragment
 * needs arguments holding "user" and "coduser" before onCreateView runs, because getArguments() is
 * dereferenced without a null check.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class Menu extends Fragment {

    /**
     * Each button is bound once in onCreateView and only gets a click listener that starts one
     * activity.
     */
    private ImageButton cobranzas, productos, cobros, sincro, responsa, historial, clientes;
    private TextView user;
    /**
     * Copied from the "coduser" argument when the view is created, and forwarded as the "coduser"
     * extra by the cobranza and history buttons.
     */
    public String coduser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_menu, container,false);

        // Marks the fragment as taking part in the host activity's options menu.
        setHasOptionsMenu(true);

        cobranzas = (ImageButton) view.findViewById(R.id.cobranzas);
        productos = (ImageButton) view.findViewById(R.id.productos);
        cobros = (ImageButton) view.findViewById(R.id.cobros);
        historial = (ImageButton) view.findViewById(R.id.historial);
        clientes = (ImageButton) view.findViewById(R.id.clientes);
        sincro = (ImageButton) view.findViewById(R.id.sincro);
        responsa = (ImageButton) view.findViewById(R.id.responsa);
        user = (TextView) view.findViewById(R.id.user);

        // The cobranza button later reads this label back, so changing the prefix here changes the
        // "user" extra that activity receives.
        user.setText("Usuario:  "+getArguments().getString("user"));
        coduser = getArguments().getString("coduser");

        cobranzas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CobranzaActivity.class);
                i.putExtra("coduser", coduser);
                // Sends the label text, so this "user" value includes the "Usuario:  " prefix. The
                // history button sends the bare argument instead.
                i.putExtra("user", user.getText().toString());
                startActivity(i);
            }
        });

        clientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ClientesActivity.class);
                // A coduso of 1 is the same flag ProductosActivity reads to open a detail screen
                // instead of returning a picked value to a caller.
                i.putExtra("coduso", 1);
                startActivity(i);
            }
        });

        productos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ProductosActivity.class);
                // With coduso 1, tapping a product in ProductosActivity opens ProductosDetalle
                // rather than finishing with a result.
                i.putExtra("coduso", 1);
                startActivity(i);
            }
        });

        sincro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the sync screen with no extras.
                Intent i = new Intent(getActivity(), Sincronizando.class);
                startActivity(i);
            }
        });

        responsa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CobradoresActivity.class);
                i.putExtra("coduso", 1);
                startActivity(i);
            }
        });

        historial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), HistorialVentas.class);
                i.putExtra("coduser", coduser);
                // Reads the argument again at click time, so the history screen gets the name
                // without the label prefix.
                i.putExtra("user", getArguments().getString("user"));
                startActivity(i);
            }
        });



        return view;
    }
}
