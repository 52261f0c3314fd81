/*
 * Builds a Robolectric Bluetooth setup for printing tests. It grants the connect permission, turns
 * the adapter on, bonds two named devices and opens an RFCOMM socket on the printer whose output
 * goes into a byte buffer. Tests then read recibido to see the exact bytes the app sent.
 */
package com.valvinix.ajeruremovilCobranza;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** The paired "T7 BT Printer" beside another paired device; what its socket receives is the ticket. */
class ImpresoraT7 {

    /**
     * The socket the app should get from the printer device. Its output stream is swapped below so
     * nothing needs a real connection.
     */
    final BluetoothSocket socket;
    /**
     * Collects every chunk written to the socket, in call order. It starts empty for each new
     * instance.
     */
    final ByteArrayOutputStream recibido = new ByteArrayOutputStream();

    ImpresoraT7() throws IOException {
        // Without BLUETOOTH_CONNECT granted, reading bonded devices and their names fails on newer
        // platform levels.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(true);
        BluetoothDevice otro = ShadowBluetoothDevice.newInstance("00:11:22:33:44:00");
        shadowOf(otro).setName("AURICULARES");
        BluetoothDevice impresora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(impresora).setName("T7 BT Printer");
        // LinkedHashSet keeps insertion order, so the other device is returned first and the
        // printer must be found by its name.
        shadowOf(adaptador).setBondedDevices(new LinkedHashSet<>(Arrays.asList(otro, impresora)));
        socket = impresora.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        // Only the array write is overridden. Each write(b, off, len) copies exactly len bytes
        // from off into recibido, and the pipe is never connected.
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                recibido.write(b, off, len);
            }
        });
    }
}
