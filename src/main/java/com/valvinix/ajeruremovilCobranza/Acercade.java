/*
 * Inflates fragment_acercade and fills its version field with the installed package's versionName,
 * formatted through the acercade_version string resource.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Drawer page "Acerca de": the app's name, its installed version and @string/acercade_texto.
 */
public class Acercade extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_acercade, container, false);
        TextView version = (TextView) view.findViewById(R.id.version);
        String numversion = "";
        // If the package lookup throws NameNotFoundException, numversion stays empty and the
        // version line is still formatted, just without a number.
        try {
            numversion = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        version.setText(getString(R.string.acercade_version, numversion));
        return view;
    }
}
