/*
 * The start: the phone's part under Robolectric and no more. Bluetooth on, the stand-in controller
 * (DlcController) paired as "DLC-1" beside a device that is no controller, MainActivity launched
 * through its launcher intent, and what the screen lists printed. Run: mvn -B -q test -Dtest=Start
 */
package com.WelveNex.bluetoothaansturing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class Start {

    static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Bluetooth on and the named devices paired; the stand-in answers on the socket the app will
     * use. AsyncTask runs on one long-lived thread, since the socket's piped streams break once
     * a thread that used them has died.
     */
    public static DlcController phone(String... paired) throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        ShareActivity.getBluetoothDevices().clear();
        ShareActivity.getVerbondenSockets().clear();
        ShareActivity.setSockets(null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> devices = new HashSet<>();
        for (int nr = 0; nr != paired.length; nr++) {
            devices.add(device(nr, paired[nr]));
        }
        shadowOf(adapter).setBondedDevices(devices);
        BluetoothSocket socket = device(99, "socket").createRfcommSocketToServiceRecord(SERIAL);
        return new DlcController(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).start();
    }

    public static BluetoothDevice device(int nr, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:44:%02d", nr));
        shadowOf(device).setName(name);
        return device;
    }

    public static MainActivity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        phone("DLC-1", "Koptelefoon");
        ListAdapter list = launch().lvDevices.getAdapter();
        System.out.println("MainActivity lists:");
        for (int row = 0; row != list.getCount(); row++) {
            System.out.println("  " + list.getItem(row));
        }
    }
}
