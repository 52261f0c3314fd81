/*
 * Fragment that only inflates fragment_manual for its container, with attachToRoot false because
 * the fragment manager adds the view. It holds no state.
 */
package com.valvinix.ajeruremovilCobranza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drawer page that shows the text @string/manual_texto.
 */
public class Manual extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manual, container, false);
    }
}
