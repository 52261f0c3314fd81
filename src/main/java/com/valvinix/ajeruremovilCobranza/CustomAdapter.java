/*
 * Shows a list of strings in lista_item rows and filters them by substring. The constructor points
 * both the full and the shown list at the caller's list. getFilter builds a Filter that scans the
 * full list and then replaces only the shown list, and getCount, getItem and getView all read that
 * shown list. Row positions therefore refer to the filtered rows after each search.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter of the list screens with search. Shows each text of the list in a row and keeps only
 * the rows that contain the typed text, without regard to case.
 */
public class CustomAdapter extends BaseAdapter implements Filterable {

    /**
     * The unfiltered rows that every search scans.
     */
    private ArrayList<String> ListaOriginal;
    /**
     * The rows on screen; it starts as the full list and is replaced by each filter result.
     */
    private ArrayList<String> ListaFiltrada;
    private LayoutInflater inflater;

    public CustomAdapter(Context context, ArrayList<String> lista) {
        // Both fields start as the caller's list itself; filtering only swaps ListaFiltrada for a
        // new list, so ListaOriginal stays complete.
        ListaOriginal = lista;
        ListaFiltrada = lista;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return ListaFiltrada.size();
    }

    // The row's text, so ListView.getItemAtPosition gives the line that was touched.
    @Override
    public Object getItem(int position) {
        return ListaFiltrada.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position in the filtered list, so an id changes whenever the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates lista_item only when ListView offers no recycled row to reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lista_item, parent, false);
        }
        TextView texto = (TextView) convertView.findViewById(R.id.texto);
        texto.setText(ListaFiltrada.get(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter that reads ListaOriginal and writes ListaFiltrada, so
        // creating one per keystroke keeps no state between searches.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<String> encontrados = new ArrayList<String>();
                // A null or empty constraint keeps every line, since every string contains "";
                // "ban" keeps "12  |  BANCO NACIONAL" because both sides are lower-cased.
                String buscado = constraint == null ? "" : constraint.toString().toLowerCase();
                for (String linea : ListaOriginal) {
                    if (linea.toLowerCase().contains(buscado)) {
                        encontrados.add(linea);
                    }
                }
                results.values = encontrados;
                results.count = encontrados.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // After the swap, getCount and getItem use the filtered rows, so a tapped position
                // gives the line that is shown.
                ListaFiltrada = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
