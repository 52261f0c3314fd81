/*
 * Checks that the app's launcher entry is LoginActivity and that the login screen it opens has its
 * user, password and collector-code fields. The collector name still shows its placeholder.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LanzadorTest {

    @Test
    public void elLanzadorAbreElLoginConSusCampos() {
        // Resolving the intent through the package manager makes the test follow the manifest's
        // launcher declaration instead of naming the class directly.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        // setup() runs create, start, resume and visible, so the layout is inflated before the
        // lookups.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();

        assertNotNull((EditText) login.findViewById(R.id.user));
        assertNotNull((EditText) login.findViewById(R.id.pass));
        assertNotNull((EditText) login.findViewById(R.id.codcob));
        // "..." is what the name label shows before any collector code has been looked up.
        assertEquals("...", ((TextView) login.findViewById(R.id.nomcob)).getText().toString());
    }
}
