/*
 * Lists nearby Bluetooth devices whose names contain a filter string and connects to the one the
 * user taps over RFCOMM. The two radio buttons switch the list between bonded devices
 * (ZoekenVerbondenApparaten) and a discovery scan whose ACTION_FOUND broadcasts feed mReceiver.
 * Both paths end in SorteerEnSetBluetoothApparaten, which fills the ListView and replaces
 * CurrentDevices. A tap maps the row text back to a device and runs one of two AsyncTasks that
 * connect a socket and add it to CurrentSockets, and sockets and devices pass to the next screen
 * through ShareActivity's static fields. setupUI must run before any list method, because it
 * assigns lvDevices and registers the receivers.
 */
package com.WelveNex.bluetoothaansturing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public class MainActivity extends Activity {

    /**
     * Case-sensitive substring filters: a name matches when it contains any entry, so "DLC-04" and
     * "XSBG" both pass.
     */
    static String[] BluetoothFilterNamen = {"DLC", "SBG"};

    BluetoothAdapter adapter;
    /**
     * Devices behind the list rows; a tap looks a row's name up here, so it must hold whatever
     * list was last shown, and SorteerEnSetBluetoothApparaten replaces the reference with the list
     * it is given.
     */
    ArrayList<BluetoothDevice> CurrentDevices = new ArrayList<>();

    /**
     * Open sockets of this screen, seeded in onCreate from ShareActivity and handed back to it as
     * an array snapshot after a connect or a new bond.
     */
    ArrayList<BluetoothSocket> CurrentSockets = new ArrayList<>();

    final int Waarde = 80;
    ListView lvDevices;

    RadioButton rbVerbondenApparaten;
    /**
     * Time the last scan began, in milliseconds; it stays null until the first scan, which
     * mReceiver checks before computing the remaining time.
     */
    Long StartTijd;

    RadioButton rbBluetoothApparaten;

    int count = 0;
    String output = "";

    /**
     * RFCOMM service UUID used for every socket this screen opens.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * One dialog shared by the scan and connect flows; each new show replaces the reference, and
     * the receivers and tasks dismiss whichever one is current.
     */
    ProgressDialog wachten;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Devices that an earlier start screen connected are not connected again, so their
        // sockets carry on from the shared holder.
        if (ShareActivity.getSockets() != null) CurrentSockets.addAll(Arrays.asList(ShareActivity.getSockets()));

        if (BluetoothAdapter.getDefaultAdapter() != null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled()) { // Bluetooth staat uit
                // A disabled adapter defers setupUI to onActivityResult, so the list and receivers
                // only appear once the user has turned Bluetooth on.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {// Het bluetooth apparaat kan werken!
                setupUI();
                ZoekenVerbondenApparaten();
            }
        } else { // Het bluetooth apparaat heeft geen bluetooth modulen
            Toast.makeText(this, getString(R.string.BLUETOOTH_GEEN_ONDERSTEUNING), Toast.LENGTH_LONG).show();
            // finishAffinity closes this activity together with those below it in the same task,
            // since nothing here works without an adapter.
            finishAffinity();
        }

    }

    //region Zoeken Apparaten Logica
    public void ZoekenBluetoothApparaten() {
        // Emptying the rows first keeps them in step with CurrentDevices, which is cleared below.
        lvDevices.setAdapter(null);
        if (adapter != null) {
            // A scan already running is cancelled so that startDiscovery begins a fresh one
            // against the cleared list.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            CurrentDevices.clear();
            adapter.startDiscovery();

            // The dialog shown here is cancelled by mReceiver on the first matching find, or at
            // DISCOVERY_FINISHED when nothing was listed.
            StartTijd = System.currentTimeMillis();
            wachten = ProgressDialog.show(this, getString(R.string.EVEN_WACHTEN), getString(R.string.BLUETOOTH_ZOEKT_APPARATEN));

        }
    }

    public void ZoekenVerbondenApparaten() {
        if (adapter.getBondedDevices() != null) {
            ArrayList<BluetoothDevice> BluetoothApparaten = new ArrayList<>(adapter.getBondedDevices());
            ArrayList<BluetoothDevice> Apparaten = new ArrayList<>();

            // Keeps bonded devices with a non-null name that passes the filter: with bonded
            // "DLC-2", "Phone" and "SBG7", only "DLC-2" and "SBG7" go on to be sorted.
            for (int indexBluetoothApparaten = 0; indexBluetoothApparaten != BluetoothApparaten.size(); indexBluetoothApparaten++) {
                if (BluetoothApparaten.get(indexBluetoothApparaten) != null && BluetoothApparaten.get(indexBluetoothApparaten).getName() != null) { // Check that the device and its name are not null
                    if (StringContainsitem(BluetoothApparaten.get(indexBluetoothApparaten).getName(), BluetoothFilterNamen)) { // Check if the Name has the wanted device
                        Apparaten.add(BluetoothApparaten.get(indexBluetoothApparaten));
                    }
                }
            }

            SorteerEnSetBluetoothApparaten(Apparaten);
        }
    }
    //endregion Zoeken Apparaten Logica

    private void SorteerEnSetBluetoothApparaten(ArrayList<BluetoothDevice> BluetoothSet) {
        // toArray fills an array sized by the bonded set; when that is larger than the filtered
        // list, the slots after its end are null, which the comparator and DevicesToName test for.
        BluetoothDevice[] BluetoothApparaten = BluetoothSet.toArray(new BluetoothDevice[adapter.getBondedDevices().size()]);

        Arrays.sort(BluetoothApparaten, new Comparator<BluetoothDevice>() {
            @Override
            public int compare(BluetoothDevice lhs, BluetoothDevice rhs) {
                // Orders by name with String.compareTo, so "DLC-10" comes before "DLC-2" because
                // '1' sorts before '2'.
                return (lhs != null && rhs != null && lhs.getName() != null && rhs.getName() != null) ? lhs.getName().compareTo(rhs.getName()) : -1;

            }
        });


        // The names come out in sorted order while CurrentDevices keeps its own order, so rows are
        // matched back by name, not position.
        String[] BluetoothNamen = DevicesToName(BluetoothApparaten, BluetoothFilterNamen);
        if (BluetoothNamen.length != 0) {
            // This local ArrayAdapter shadows the BluetoothAdapter field for the rest of the
            // block.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, BluetoothNamen);
            lvDevices.setAdapter(adapter);
            // Marks the first row as checked in the multiple-choice list.
            lvDevices.setItemChecked(0, true);
        } else {
            // No rows of an earlier view stay behind without their devices.
            lvDevices.setAdapter(null);
        }

        CurrentDevices = BluetoothSet;
    }

    /**
     * Returns the names of non-null devices that pass filters, in array order; an empty or
     * all-null array gives an empty result, which SorteerEnSetBluetoothApparaten treats as no
     * rows.
     */
    public String[] DevicesToName(BluetoothDevice[] bluetoothApparaten, String[] filters) {
        ArrayList<String> namen = new ArrayList<>();

        for (int indexBluetoothNamen = 0; bluetoothApparaten.length != indexBluetoothNamen; indexBluetoothNamen++) {
            if (bluetoothApparaten[indexBluetoothNamen] != null && bluetoothApparaten[indexBluetoothNamen].getName() != null) {
                if (StringContainsitem(bluetoothApparaten[indexBluetoothNamen].getName(), filters)) {
                    namen.add(bluetoothApparaten[indexBluetoothNamen].getName());
                }
            }
        }
        return namen.toArray(new String[namen.size()]);
    }

    /**
     * Returns true on the first filter found inside Zoeker and false for an empty Filters array;
     * callers check Zoeker for null first, since contains is called on it directly.
     */
    public boolean StringContainsitem(String Zoeker, String[] Filters) {
        boolean gevonden = false;
        for (String Filter : Filters) {
            if (Zoeker.contains(Filter)) {
                gevonden = true;
                break;
            }
        }
        return gevonden;
    }

    public void setupUI() {

        lvDevices = findViewById(R.id.lvDevices);
        // Several rows can show as checked, but each tap still acts on a single device through
        // lsKorteKlik.
        lvDevices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvDevices.setOnItemClickListener(lsKorteKlik);

        rbVerbondenApparaten = findViewById(R.id.rbDevices);
        rbVerbondenApparaten.setOnClickListener(lsVerbondenApparaten);

        rbBluetoothApparaten = findViewById(R.id.rbBluetooth);
        rbBluetoothApparaten.setOnClickListener(lsBluetoothApparaten);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // mReceiver is registered once per action; the single unregisterReceiver call in onDestroy
        // removes all of its filters.
        registerReceiver(mReceiver, filter);

        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter1);

        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // BluetoothConnected hears bond changes of any device, not only the listed ones.
        registerReceiver(BluetoothConnected, filter2);

    }

    //region BluetoothDeviceZoeker
    public BluetoothDevice VindBluetoothDeviceDoorNaam(String naam, ArrayList<BluetoothDevice> devices) {
        // Returns the first device whose name equals naam ignoring case, so two devices sharing a
        // name resolve to the earlier one in the list.
        int index;
        for (index = 0; index != devices.size(); index++) {
            if (devices.get(index) != null) {
                if (devices.get(index).getName().equalsIgnoreCase(naam)) {
                    return devices.get(index);
                }
            }
        }
        return devices.get(index);
    }
    //endregion BluetoothDeviceZoeker

    //region Evenement Listeners
    View.OnClickListener lsVerbondenApparaten = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ZoekenVerbondenApparaten();
        }
    };

    View.OnClickListener lsBluetoothApparaten = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ZoekenBluetoothApparaten();
        }
    };

    AdapterView.OnItemClickListener lsKorteKlik = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row text is a device name, so the device is found by name in CurrentDevices,
            // whose order differs from the sorted rows.
            BluetoothDevice Bluetooth = VindBluetoothDeviceDoorNaam(lvDevices.getAdapter().getItem(position).toString(), CurrentDevices);

            // The dialog text is the string resource with the device name put in place of "%s".
            String Waarde = getString(R.string.BLUETOOTH_VERBINDEN).replace("%s", Bluetooth.getName());
            wachten = ProgressDialog.show(MainActivity.this, getString(R.string.EVEN_WACHTEN), Waarde, true);
            // A running scan slows the connect down or makes it fail.
            adapter.cancelDiscovery();

            // With the scan radio checked, the plain connect task runs and the screen stays;
            // otherwise the connect-and-continue task runs and opens VerbondenActivity on success.
            if (rbBluetoothApparaten.isChecked()) {
                new VerbindBluetoothEnkeleMetPin().execute(Bluetooth);

            } else {
                new VerbindBluetoothEnkeleZonderPin().execute(Bluetooth);
            }

        }
    };
    //endregion Evenement Listeners

    public class VerbindBluetoothEnkeleMetPin extends AsyncTask<BluetoothDevice, BluetoothDevice, BluetoothDevice> {
        @Override
        protected BluetoothDevice doInBackground(BluetoothDevice... params) {
            BluetoothDevice DezeBluetooth = params[0];
            BluetoothSocket socket = null;
            try {
                // On success the socket is kept only in CurrentSockets; it reaches ShareActivity
                // when BluetoothConnected sees a bond or when a ZonderPin connect publishes the
                // list.
                socket = DezeBluetooth.createRfcommSocketToServiceRecord(MY_UUID);
                socket.connect();
                CurrentSockets.add(socket);
                publishProgress(DezeBluetooth);
            } catch (IOException e) {
                e.printStackTrace();
                sluit(socket);
                // Failure is reported through publishProgress too, so the dialog is dismissed on
                // the UI thread either way.
                publishProgress(DezeBluetooth);
            }

            // The result is null in both cases; all UI work happens in onProgressUpdate on the UI
            // thread.
            return null;
        }

        @Override
        protected void onProgressUpdate(BluetoothDevice... values) {
            super.onProgressUpdate(values);

            if (wachten != null && wachten.isShowing()) {
                wachten.dismiss();
            }
        }
    }

    public class VerbindBluetoothEnkeleZonderPin extends AsyncTask<BluetoothDevice, BluetoothDevice, Void> {

        /**
         * Written on the worker thread before publishProgress and read in onProgressUpdate to
         * choose between the error toast and the next screen.
         */
        boolean gelukt = false;

        @Override
        protected Void doInBackground(BluetoothDevice... params) {

            BluetoothDevice DezeBluetooth = params[0];
            BluetoothSocket socket = null;
            try {
                // A device already in the shared list is not connected again; its socket was
                // stored by the connect that added it.
                if (!ShareActivity.getBluetoothDevices().contains(DezeBluetooth)) {
                    socket = DezeBluetooth.createRfcommSocketToServiceRecord(MY_UUID);
                    socket.connect();
                    CurrentSockets.add(socket);
                    ShareActivity.getBluetoothDevices().add(DezeBluetooth);
                }

                // The chosen device is recorded in the shared holder even when no new socket was
                // opened.
                ShareActivity.setDezeDevice(DezeBluetooth);
                gelukt = true;
                publishProgress(DezeBluetooth);
            } catch (IOException e) {
                e.printStackTrace();
                sluit(socket);
                gelukt = false;
                publishProgress(DezeBluetooth);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(BluetoothDevice... values) {
            super.onProgressUpdate(values);

            if (wachten != null && wachten.isShowing()) {
                wachten.dismiss();
            }
            if (!gelukt) {
                if (values[0] != null && values[0].getName() != null) {
                    String waarde = getString(R.string.BLUETOOTH_VERBINDING_MISLUKT).replace("%s", values[0].getName());
                    Toast.makeText(MainActivity.this, waarde, Toast.LENGTH_LONG).show();
                }
            } else {
                if (values[0] != null && values[0].getName() != null) {
                    // Publishes a snapshot array of all sockets before starting VerbondenActivity,
                    // so later additions to CurrentSockets are not seen there until published
                    // again.
                    ShareActivity.setSockets(CurrentSockets.toArray(new BluetoothSocket[CurrentSockets.size()]));
                    startActivity(new Intent(MainActivity.this, VerbondenActivity.class));
                }
            }
        }

        protected void onPostExecute(BluetoothDevice... bluetoothDevice) {
        }
    }


    /**
     * Closes a socket whose connect failed.
     */
    private static void sluit(BluetoothSocket socket) {
        try {
            // socket is null when createRfcommSocketToServiceRecord itself threw; a failing close
            // is only logged.
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // setupUI registered the receivers, and it sets lvDevices first.
        if (lvDevices != null) {
            unregisterReceiver(mReceiver);
            unregisterReceiver(BluetoothConnected);
        }
    }

    //region Result op de opvraging om Bluetooth aan te zetten
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, and request code 1 from onCreate is this screen's only
        // request; any other result code leaves the screen without a list.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                Toast.makeText(this, R.string.BLUETOOTH_GEWEIGERD, Toast.LENGTH_LONG).show();
                // finish closes just this activity, unlike the no-adapter path in onCreate, which
                // uses finishAffinity.
                finish();
                break;
            case Activity.RESULT_OK:
                setupUI();
                ZoekenVerbondenApparaten();
                break;
        }
    }
    //endregion Result op de opvraging om Bluetooth aan te zetten

    //region BroadCastreceivers

    //region Connect to Bluetooth device
    private final BroadcastReceiver BluetoothConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Any device that pairs is heard here, also while this screen lists nothing or
                // shows no dialog.
                if (!CurrentDevices.isEmpty() && CurrentDevices.get(0) != null) {
                    // A missing extra gives -1, which never equals BOND_BONDED, so nothing
                    // happens.
                    final int status = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        if (status == BluetoothDevice.BOND_BONDED) {
                            // Any newly bonded device dismisses the current dialog and republishes
                            // the socket snapshot; no socket is opened here.
                            if (wachten != null) wachten.dismiss();
                            ShareActivity.setSockets(CurrentSockets.toArray(new BluetoothSocket[CurrentSockets.size()]));
                        }
                    }
                }
            }
        }
    };
    //endregion Connect to Bluetooth device

    //region Vind en UITdeel
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    // Bluetoothapparaat gevonden
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        if (device.getName() != null) {
                            // Only unbonded, not yet listed finds whose name contains "DLC" or
                            // "SBG" are added; these are the same strings as BluetoothFilterNamen,
                            // written out here.
                            if (!adapter.getBondedDevices().contains(device) && (device.getName().contains("DLC") || device.getName().contains("SBG")) && !CurrentDevices.contains(device)) {
                                //Check voor apparaat waarvan de naam "DLC" of "SBG" bevat, zo nee, die wordt niet toegevoegd
                                // StartTijd and wachten are set once this app's own scan has started.
                                if (StartTijd != null && wachten.isShowing()) {
                                    wachten.cancel();

                                    // Remaining seconds counted from 30: a find 12,700 ms after
                                    // StartTijd gives 12700 / 1000 = 12, so the toast shows 18.
                                    int verschil = 30 - (int) ((System.currentTimeMillis() - StartTijd) / 1000);
                                    CharSequence text = getString(R.string.BLUETOOTH_TIJD_OVER).replace("%s", verschil + "");
                                    Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                                }
                                // Each find re-sorts and redraws the whole list from
                                // CurrentDevices, which SorteerEnSetBluetoothApparaten then sets
                                // to the same list.
                                CurrentDevices.add(device);
                                SorteerEnSetBluetoothApparaten(CurrentDevices);
                            }
                        }
                    }
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    if (wachten != null) {
                        if (wachten.isShowing()) {
                            // When the scan listed nothing and the dialog still shows, it is
                            // cancelled and the empty result is reported.
                            if (CurrentDevices.isEmpty()) {
                                wachten.cancel();
                                Toast.makeText(MainActivity.this, R.string.BLUETOOTH_GEEN_APPARATEN, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
            }
        }
    };
    //endregion Vind en UITdeel

    //endregion BroadCastreceivers

}
