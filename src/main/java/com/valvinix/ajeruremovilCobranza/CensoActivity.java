/*
 * Records a client's position. onCreate shows the user and starts location updates, whose inner
 * Localizacion listener stores each fix as text in GPS_LATITUD and GPS_LONGITUD and shows it.
 * BuscarCliente opens ClientesActivity with coduso 2 as request 1, and onActivityResult turns the
 * returned NUMCLIENTE into CODCLIENTE and a display name. Guardar needs a client and a fix,
 * updates the server row first through MainActivity.ConexionBD, and only when that succeeds writes
 * the same values and timestamp to the local CLIENTES row. When location permission is missing,
 * locationStart asks for it and onRequestPermissionsResult calls it again once it is granted.
 */
package com.valvinix.ajeruremovilCobranza;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Client census: the user picks a client and saves the device's location as the client's
 * GPS_LATITUD, GPS_LONGITUD and FECGRACENSO, on the server and on the device.
 */
public class CensoActivity extends AppCompatActivity {

    /**
     * Used only in Guardar, for ConexionBD and its CONEX flag.
     */
    MainActivity Main = new MainActivity();
    TextView usuario, nomcli, latitud, longitud;
    /**
     * CODCLIENTE is set by a successful client lookup, the coordinates by the first location fix;
     * Guardar refuses to run while CODCLIENTE or either coordinate is still null.
     */
    String user, CODCLIENTE, GPS_LATITUD, GPS_LONGITUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_censo);

        Bundle bundle = getIntent().getExtras();
        user = bundle.getString("user");

        usuario = (TextView) findViewById(R.id.usuario);
        nomcli = (TextView) findViewById(R.id.nomcli);
        latitud = (TextView) findViewById(R.id.latitud);
        longitud = (TextView) findViewById(R.id.longitud);
        usuario.setText("Usuario:  " + user);

        // Updates start as soon as the screen opens, so a fix can already be there when the user
        // has picked a client.
        locationStart();
    }

    public void BuscarCliente(View v) {
        Intent i = new Intent(this, ClientesActivity.class);
        i.putExtra("coduso", 2);
        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the previous client and name as they were.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String numcli = data.getStringExtra("datos");
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = admin.getReadableDatabase();
            // Compares with trimmed NUMCLIENTE, the trimmed text ClientesActivity returns; IFNULL
            // turns a missing surname into an empty string so the name never reads "null".
            Cursor fila = bd.rawQuery("SELECT CODCLIENTE, RTRIM(NOMBRE), IFNULL(RTRIM(APELLIDO),'') FROM CLIENTES WHERE RTRIM(NUMCLIENTE) = ?", new String[]{numcli});
            // No match leaves CODCLIENTE and the shown name unchanged, so an earlier choice stays
            // in force.
            if (fila.moveToFirst()) {
                CODCLIENTE = fila.getString(0);
                nomcli.setText(numcli + "  |  " + fila.getString(1) + " " + fila.getString(2));
            }
            fila.close();
            bd.close();
        }
    }

    public void Guardar(View v) {
        if (CODCLIENTE == null) {
            Toast.makeText(this, "Debe seleccionar un cliente", Toast.LENGTH_SHORT).show();
            return;
        }
        if (GPS_LATITUD == null || GPS_LONGITUD == null) {
            Toast.makeText(this, "Aun no se obtuvo la ubicacion", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a CONEX of 1 after ConexionBD lets saving go on; otherwise nothing is written on
        // the server or the device.
        Connection conexion = Main.ConexionBD();
        if (Main.CONEX != 1) {
            Toast.makeText(this, "NO SE ENCUENTRA CONEXIÓN CON EL SERVIDOR", Toast.LENGTH_LONG).show();
            return;
        }
        // One dd-MM-yyyy HH:mm:ss timestamp goes to both the server and the local row, so both
        // carry the same FECGRACENSO.
        String FECGRACENSO = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        try {
            PreparedStatement pst = conexion.prepareStatement("UPDATE CLIENTES SET GPS_LATITUD = ?, GPS_LONGITUD = ?, FECGRACENSO = ? WHERE CODCLIENTE = ?");
            pst.setString(1, GPS_LATITUD);
            pst.setString(2, GPS_LONGITUD);
            pst.setString(3, FECGRACENSO);
            pst.setString(4, CODCLIENTE);
            pst.executeUpdate();
            pst.close();
            conexion.close();
        } catch (Exception e) {
            Toast.makeText(this, "NO SE PUDO GUARDAR: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        ContentValues registro = new ContentValues();
        registro.put("GPS_LATITUD", GPS_LATITUD);
        registro.put("GPS_LONGITUD", GPS_LONGITUD);
        registro.put("FECGRACENSO", FECGRACENSO);
        // Same CODCLIENTE condition as the server statement; the coordinates are the text
        // onLocationChanged produced.
        bd.update("CLIENTES", registro, "CODCLIENTE = ?", new String[]{CODCLIENTE});
        bd.close();

        Toast.makeText(this, "UBICACION GUARDADA", Toast.LENGTH_SHORT).show();
    }

    public void locationStart() {
        LocationManager mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Localizacion Local = new Localizacion();
        // A disabled GPS only opens the location settings; the method does not wait and goes on to
        // register both providers.
        final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        // Without fine-location permission nothing is registered yet; the answer arrives in
        // onRequestPermissionsResult with code 1000.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            return;
        }
        // Both providers feed the same listener with no minimum time or distance, so whichever
        // reports last sets the shown and saved coordinates.
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Local);
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Local);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 1000 is handled. A denial registers nothing, so the coordinates stay null
        // and Guardar keeps showing its location message.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationStart();
            }
        }
    }

    public class Localizacion implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            // Concatenating with "" gives Double's text form, e.g. -12.5 becomes "-12.5", which is
            // what both databases receive.
            GPS_LATITUD = "" + loc.getLatitude();
            GPS_LONGITUD = "" + loc.getLongitude();
            latitud.setText(GPS_LATITUD);
            longitud.setText(GPS_LONGITUD);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
