package com.valvinix.ajeruremovilCobranza;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Groups the digits of an amount field with '.' as the user types: "1500000" shows "1.500.000".
 * Only digits are kept, so the text read back with the dots removed parses as a whole number.
 * The caller adds it: campo.addTextChangedListener(new NumberTextWatcher(campo)).
 */
public class NumberTextWatcher implements TextWatcher {

    private EditText et;
    private DecimalFormat df;

    public NumberTextWatcher(EditText et) {
        this.et = et;
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        simbolos.setGroupingSeparator('.');
        df = new DecimalFormat("#,###", simbolos);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Taken off while the text is replaced, so the setText below does not call it again.
        et.removeTextChangedListener(this);

        String digitos = s.toString().replaceAll("[^0-9]", "");
        // The cursor keeps its distance from the end, which the added dots do not change.
        int desdeFin = s.length() - et.getSelectionEnd();
        String formateado = digitos.equals("") ? "" : df.format(new BigInteger(digitos));
        et.setText(formateado);
        int sel = formateado.length() - desdeFin;
        et.setSelection(sel < 0 ? 0 : sel > formateado.length() ? formateado.length() : sel);

        et.addTextChangedListener(this);
    }
}
