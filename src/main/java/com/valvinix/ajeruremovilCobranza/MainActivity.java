/*
 * Hosts the main screen after login. It reads the "user" and "coduser" extras, shows the Menu
 * fragment on first entry, and wires a navigation drawer that either opens other activities or
 * swaps in information fragments. It starts a full Sincronizacion once per calendar day and runs a
 * repeating timer that starts the EnviarCobranzaTimer service while unsent collections exist. The
 * static fields ip, basedatos, usuariobd and passbd hold the SQL Server settings, filled by the
 * setters or TraerDatosConfiguracion. ConexionBD builds a jTDS JDBC connection from them;
 * LoginActivity reaches these through a plain instance.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("ResourceType")
public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private CountDownTimer countDownTimer;
    /**
     * Length of the first countdown (10 minutes); onFinish changes it to 1800000 ms (30 minutes)
     * for later runs.
     */
    private long timeLeftInMiliseconds = 600000; //10 minutos
    Toolbar toolbar;
    public String mensaje;
    public int CONEX;
    /**
     * Static, so it survives across MainActivity instances: 0 means the Menu fragment should be
     * placed on the next onCreate, and 1 means it was already placed.
     */
    public static int bandera;
    public String user,coduser,FECHAENVIO,FECGRA,ENTREGADO,ESTADO,GPS_LATITUD,GPS_LONGITUD;

    /**
     * Static, so a value written through any instance, including LoginActivity's Main, is what
     * ConexionBD reads.
     */
    public static String ip ;
    public static String basedatos;
    public static String usuariobd;
    public static String passbd;

    //Clientes
    public String CODCLIENTE;

    //Pedidos
    public String CODLISTA,NUMVENTATIMBRADO,CODEMPRESA,CODSUCURSAL,TIPOVENTA,CODMONEDA,
            COTIZACION1,COTIZACION2,CODUSUARIO,TOTALDESCUENTO,MODALIDADPAGO,CODPRIORIDAD,
            CODVENTA,CODPEDIDO,CODCOMPROBANTE,CODCONVENTAS;
    public String FECHAVENTA,NUMCAJA,CODVENDEDOR,PROMEDIOCOMISION,NUMVENTA,NROTIMBRADO,
    CODRUTA,CUOTAS,CODCONDICION,PORCENTAJEDESCUENTO,TIPOPRECIO,DIRENVIO,IVA;
    public double TOTALGRAVADA,TOTALEXENTA;
    public double TOTALIVA;
    //Detalles Venta
    public String CODCHOFER,CODEGRESO;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Bundle bundle = getIntent().getExtras();
        toolbar = (Toolbar)findViewById(R.id.my_toolbar);
        user = bundle.getString("user");
        coduser = bundle.getString("coduser");
        Bundle args = new Bundle();
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        args.putString("user", user);
        args.putString("coduser", coduser);
        // Places Menu only when bandera is 0; onBackPressed resets it to 0 so a later entry shows
        // Menu again.
        if(bandera == 0) {

            Menu newFragment = new Menu();
            newFragment.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, newFragment)
                    .commit();
            bandera = 1;
        }

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        navigationView = (NavigationView)findViewById(R.id.navview);
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Both overrides refresh the options menu whenever the drawer opens or closes.
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    supportInvalidateOptionsMenu();
                }
            };
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();

        }
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                boolean fragmentTransaction = false;
                Fragment fragment = null;
                // Items that start an activity leave fragmentTransaction false, so the drawer
                // stays open; only Politica, Acercade and Manual swap the content frame.
                switch (item.getItemId()) {
                    case R.id.menu_ajuste:
                        Intent i = new Intent(getApplicationContext(), Configuraciones.class);
                        i.putExtra("user", user);
                        i.putExtra("coduser",coduser);
                        startActivity(i);
                        break;
                    case R.id.menu_politica:
                        fragment = new Politica();
                        fragmentTransaction = true;
                        break;
                    case R.id.menu_geo:
                        Intent myIntent = new Intent(getApplicationContext(), CensoActivity.class);
                        myIntent.putExtra("user", user);
                        startActivityForResult(myIntent, 0);
                        break;
                    case R.id.menu_acerca:
                        fragment = new Acercade();
                        fragmentTransaction = true;
                        break;
                    case R.id.menu_manual:
                        fragment = new Manual();
                        fragmentTransaction = true;
                        break;
                    case R.id.menu_admin:
                        Intent myIntent2 = new Intent(getApplicationContext(), ConfigAvanzada.class);
                        myIntent2.putExtra("user", user);
                        myIntent2.putExtra("coduser",coduser);
                        startActivity(myIntent2);
                        break;
                }
                if (fragmentTransaction)
                {
                    cambiarFragmento(fragment ,item);
                    drawerLayout.closeDrawers();
                }
                return true;
            }
        });
        // Runs on every onCreate before the timer starts, so a new day's sync is launched right
        // after login.
        sincronizacionDiaria();

        StartTimer();
    }
    public Connection ConexionBD()
    {
        CONEX=0;
        mensaje = "Conexión Establecida";
        Connection conexion=null;
        String ip = MainActivity.this.ip;
        String basededatos = MainActivity.this.basedatos;
        String usuariobd = MainActivity.this.usuariobd;
        String passbd = MainActivity.this.passbd;
        try
        {

            // The permit-all thread policy lets the blocking network connect run on the calling
            // thread, which may be the UI thread.
            StrictMode.ThreadPolicy politica = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(politica);
            // Loading the jTDS driver class registers it with DriverManager before getConnection.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conexion = DriverManager.getConnection("jdbc:jtds:sqlserver://"+ip+";"+"databaseName="+basededatos+";user="+usuariobd+";password="+passbd+";");
            CONEX = 1;
        }
        catch (Exception e)
        {
            mensaje = e.getMessage();
        }
        return conexion;
    }
    private void cambiarFragmento(Fragment fragment, MenuItem item ) {
        // addToBackStack lets Back return to the previous fragment instead of leaving the
        // activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        item.setChecked(true);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reset after super, so the next onCreate places Menu again.
        bandera = 0;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // countDownTimer always holds the most recent timer, because StartTimer reassigns it on
        // each restart.
        countDownTimer.cancel();
    }
    /**
     * Copies the first CONFIGURACION row's connection columns into the static fields; with no row
     * they stay unchanged.
     */
    public void TraerDatosConfiguracion()
    {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor config = bd.rawQuery("SELECT DIRECCIONIP, INSTANCIASQL, USUARIOSQL, PASSSQL FROM CONFIGURACION",null);
        if (config.moveToFirst())
        {
            ip = config.getString(0);
            basedatos = config.getString(1);
            usuariobd = config.getString(2);
            passbd = config.getString(3);
        }
        config.close();
        bd.close();
    }
    private void StartTimer()
    {
        // The 30-minute interval is not shorter than the total, so each run ticks once at start
        // and then finishes. The check therefore runs at creation, about 10 minutes later, and
        // then about every 30 minutes.
        countDownTimer = new CountDownTimer(timeLeftInMiliseconds, 1800000) {
            @Override
            public void onTick(long millisUntilFinished) {
                AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                SQLiteDatabase bd = admin.getWritableDatabase();
                // Only the first unsent CODCOBRANZA is passed as "hayEnvio". The service is
                // stopped before it is started again, so each tick restarts it with that value.
                Cursor controlnoenv = bd.rawQuery("select  CODCOBRANZA from COBRANZAS where ENVIADO = 0",null);
                if (controlnoenv.moveToFirst())
                {
                    String paraEnviar = controlnoenv.getString(0);
                    stopService(new Intent(MainActivity.this, EnviarCobranzaTimer.class));
                    Intent intent = new Intent(MainActivity.this,EnviarCobranzaTimer.class);
                    intent.putExtra("hayEnvio",paraEnviar);
                    startService(intent);
                }
                controlnoenv.close();
                admin.close();
                bd.close();
            }
            @Override
            public void onFinish() {
                // Set before StartTimer so the restarted countdown lasts 30 minutes instead of 10.
                timeLeftInMiliseconds = 1800000;
                StartTimer();
            }
        }.start();
    }
    /**
     * These setters assign the static fields, so the value is shared by all instances.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }
    public void setBasedatos(String basedatos) {
        this.basedatos = basedatos;
    }
    public void setUsuariobd(String usuariobd) {
        this.usuariobd = usuariobd;
    }
    public void setPassbd(String passbd) {
        this.passbd = passbd;
    }
    public void sincronizacionDiaria()
    {

        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        // Today's date as text in dd-MM-yyyy form; it is compared as a string with the stored
        // FECHASINCRO.
        String fechax = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        Cursor fechaSincro = bd.rawQuery("SELECT IFNULL(FECHASINCRO,'') FROM CONFIGURACION",null);
        if(fechaSincro.moveToFirst())
        {
            // Two cases trigger the sync: an empty value (never synced, since IFNULL maps NULL to
            // '') or a stored date that differs from today. Both write today's date to every row
            // first, then open Sincronizacion with all sixteen options enabled. Only the first
            // row's date is checked.
            if(fechaSincro.getString(0).equals(""))
            {
                String SSQL = "UPDATE CONFIGURACION SET FECHASINCRO = '"+fechax+"'";
                bd.execSQL(SSQL);
                Intent i = new Intent(this, Sincronizacion.class);
                i.putExtra("checkBox1", true);
                i.putExtra("checkBox2", true);
                i.putExtra("checkBox3", true);
                i.putExtra("checkBox4", true);
                i.putExtra("checkBox5", true);
                i.putExtra("checkBox6", true);
                i.putExtra("checkBox7", true);
                i.putExtra("checkBox8", true);
                i.putExtra("checkBox9", true);
                i.putExtra("checkBox10", true);
                i.putExtra("checkBox11", true);
                i.putExtra("checkBox12", true);
                i.putExtra("checkBox13", true);
                i.putExtra("checkBox14", true);
                i.putExtra("checkBox15", true);
                i.putExtra("checkBox16", true);
                startActivity(i);
            }
            else if(!fechaSincro.getString(0).equals(fechax))
            {
                String SSQL = "UPDATE CONFIGURACION SET FECHASINCRO = '"+fechax+"'";
                bd.execSQL(SSQL);
                Intent i = new Intent(this, Sincronizacion.class);
                i.putExtra("checkBox1", true);
                i.putExtra("checkBox2", true);
                i.putExtra("checkBox3", true);
                i.putExtra("checkBox4", true);
                i.putExtra("checkBox5", true);
                i.putExtra("checkBox6", true);
                i.putExtra("checkBox7", true);
                i.putExtra("checkBox8", true);
                i.putExtra("checkBox9", true);
                i.putExtra("checkBox10", true);
                i.putExtra("checkBox11", true);
                i.putExtra("checkBox12", true);
                i.putExtra("checkBox13", true);
                i.putExtra("checkBox14", true);
                i.putExtra("checkBox15", true);
                i.putExtra("checkBox16", true);
                startActivity(i);
            }
        }
        fechaSincro.close();
        admin.close();
        bd.close();
    }
}
