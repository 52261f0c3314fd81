/*
 * Starts a TDS server on the port from the port system property (14330 when unset) and a GreenMail
 * SMTP server, writes one CONFIGURACION row naming that TDS port into the app's SQLite database,
 * and only then builds the launcher activity under Robolectric. It prints the activity's class and
 * title and walks its view tree to print each visible text view, and the finally block stops both
 * servers even when the screen fails to build.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.sqlserver.TdsServer;

/**
 * The README's start command (not part of the test run): brings up the SQL Server stand-in on
 * 127.0.0.1:14330 and GreenMail's SMTP on 127.0.0.1:3025, points CONFIGURACION.DIRECCIONIP at the
 * stand-in, opens the launcher screen as Android would and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TdsServer server = new TdsServer(Integer.getInteger("port", 14330));
        server.start();
        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        mail.start();
        try {
            SQLiteDatabase bd = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
            ContentValues valores = new ContentValues();
            valores.put("CODCONFIGURACION", 1);
            valores.put("DIRECCIONIP", "127.0.0.1:" + server.getPort());
            valores.put("INSTANCIASQL", "EMPRESADB");
            valores.put("USUARIOSQL", "sa");
            valores.put("PASSSQL", "sa");
            valores.put("USUARIO", "admin");
            valores.put("PASSUSUARIO", "admin");
            bd.insert("CONFIGURACION", null, valores);
            bd.close();

            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // setup() takes the activity through create, start and resume, with the launcher
            // intent as its starting intent.
            LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
            System.out.println("SQL Server stand-in on 127.0.0.1:" + server.getPort() + ", SMTP (GreenMail) on 127.0.0.1:3025");
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
            print(screen.getWindow().getDecorView(), "");
        } finally {
            mail.stop();
            server.stop();
        }
    }

    /**
     * Walks the tree depth first, and a view that is not VISIBLE is skipped together with all its
     * children. EditText and Button are printed too, since they extend TextView. A view without an
     * id (NO_ID is -1) gets an empty name instead of a resource lookup.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": \"" + text.getText()
                    + "\"" + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
