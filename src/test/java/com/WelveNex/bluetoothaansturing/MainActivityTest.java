/*
 * Launches MainActivity through Start with paired devices and checks the start screen: the
 * Bluetooth checks at launch, which names reach the device list, the switch between the paired
 * view and the scan view driven by discovery broadcasts, and the hand-over of a connected socket
 * through ShareActivity. Broadcasts go to the application and the main looper is idled so
 * receivers have run before each assertion. Connects are awaited with Screens.waitFor.
 */
package com.WelveNex.bluetoothaansturing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Copies the list's items as strings in row order; the list must have an adapter, so a view
     * that leaves it null is checked with getAdapter directly.
     */
    static String[] rows(MainActivity main) {
        ListAdapter list = main.lvDevices.getAdapter();
        String[] rows = new String[list.getCount()];
        for (int row = 0; row != rows.length; row++) rows[row] = list.getItem(row).toString();
        return rows;
    }

    /**
     * Idling the main looper runs the registered receivers now, so the caller can assert right
     * after the broadcast.
     */
    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    static void bonded(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    @Test
    public void withoutBluetoothSaysSoAndCloses() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = Start.launch();
        assertEquals("Dit apparaat heeft geen Bluetooth.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    /**
     * Bluetooth is switched off before launch, so MainActivity has to ask for it with an enable
     * request.
     */
    static MainActivity launchWithBluetoothOff() throws Exception {
        Start.phone("DLC-1", "Koptelefoon");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        return Start.launch();
    }

    /**
     * Fails unless the next activity started for a result is the enable request, then answers it
     * with the given result code.
     */
    static void answerEnableRequest(MainActivity main, int result) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(main).receiveResult(request.intent, result, null);
    }

    @Test
    public void bluetoothSwitchedOnListsControllers() throws Exception {
        MainActivity main = launchWithBluetoothOff();
        answerEnableRequest(main, Activity.RESULT_OK);
        // Only DLC-1 is listed; Koptelefoon is paired too but its name matches no filter.
        assertArrayEquals(new String[]{"DLC-1"}, rows(main));
    }

    @Test
    public void bluetoothRefusedSaysItIsNeededAndCloses() throws Exception {
        MainActivity main = launchWithBluetoothOff();
        answerEnableRequest(main, Activity.RESULT_CANCELED);
        assertEquals("Bluetooth is nodig voor deze app.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void listsPairedControllersSortedFirstChecked() throws Exception {
        // Paired in the order SBG-2, Koptelefoon, DLC-1; the list comes out filtered and sorted
        // with its first row checked, and a round trip through the scan view rebuilds the same
        // rows.
        Start.phone("SBG-2", "Koptelefoon", "DLC-1");
        MainActivity main = Start.launch();
        assertArrayEquals(new String[]{"DLC-1", "SBG-2"}, rows(main));
        assertTrue(main.lvDevices.isItemChecked(0));

        main.rbBluetoothApparaten.performClick();
        main.rbVerbondenApparaten.performClick();
        assertArrayEquals(new String[]{"DLC-1", "SBG-2"}, rows(main));
    }

    @Test
    public void pairedViewWithoutControllersKeepsNoScanRows() throws Exception {
        Start.phone("Koptelefoon");
        MainActivity main = Start.launch();
        // DLC-9 is found during the scan, yet back in the paired view with no paired controller
        // the list has no adapter, so scan rows do not carry over.
        main.rbBluetoothApparaten.performClick();
        found(Start.device(9, "DLC-9"));
        main.rbVerbondenApparaten.performClick();
        assertNull(main.lvDevices.getAdapter());
    }

    @Test
    public void closedStartScreenStopsListening() throws Exception {
        Start.phone("DLC-1");
        // Destroying the activity must unregister every receiver it registered.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void scanListsFoundControllersAndTheSecondsLeft() throws Exception {
        Start.phone("DLC-1");
        MainActivity main = Start.launch();
        // DLC-7 is found before the scan view is chosen and is not listed. In the scan view, the
        // wait dialog stays up for a device that is no controller and closes on the first
        // controller found, with a toast giving the seconds left.
        found(Start.device(7, "DLC-7"));
        main.rbBluetoothApparaten.performClick();
        assertTrue(main.wachten.isShowing());

        found(Start.device(8, "Koptelefoon"));
        assertTrue(main.wachten.isShowing());
        found(Start.device(9, "DLC-9"));
        assertFalse(main.wachten.isShowing());
        assertEquals("Nog 30 seconden zoeken.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"DLC-9"}, rows(main));
    }

    @Test
    public void scanThatFindsNothingSaysSo() throws Exception {
        Start.phone("DLC-1");
        MainActivity main = Start.launch();
        main.rbBluetoothApparaten.performClick();
        // Discovery ending without a controller closes the wait dialog with its own toast.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(main.wachten.isShowing());
        assertEquals("Geen apparaten gevonden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairingWithAFoundControllerHandsOnItsSocket() throws Exception {
        Start.phone();
        MainActivity main = Start.launch();
        // Koptelefoon bonds before the scan. Tapping the found DLC-9 shows the wait dialog; the
        // test waits for a socket in CurrentSockets and a closed dialog, then sends DLC-9's bond,
        // after which the dialog stays closed and ShareActivity holds one socket.
        bonded(Start.device(8, "Koptelefoon"));
        main.rbBluetoothApparaten.performClick();
        BluetoothDevice found = Start.device(9, "DLC-9");
        found(found);

        shadowOf(main.lvDevices).performItemClick(0);
        assertTrue(main.wachten.isShowing());
        Screens.waitFor(() -> !main.CurrentSockets.isEmpty() && !main.wachten.isShowing());
        bonded(found);
        assertFalse(main.wachten.isShowing());
        assertEquals(1, ShareActivity.getSockets().length);
    }

    @Test
    public void connectingToAPairedControllerOpensItsControlScreen() throws Exception {
        Start.phone("DLC-1");
        MainActivity main = Start.launch();
        // The connect finishes in the background, so the started intent is polled for;
        // ShareActivity must then hold the chosen device and its one socket.
        shadowOf(main.lvDevices).performItemClick(0);
        Intent next = Screens.waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(VerbondenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DLC-1", ShareActivity.getDezeDevice().getName());
        assertEquals(1, ShareActivity.getSockets().length);
    }

    @Test
    public void failedConnectSaysSo() throws Exception {
        Start.phone("DLC-1");
        // With a DLC-1 socket closed before launch, the connect is expected to fail with a toast,
        // a closed dialog and no started screen.
        Start.device(0, "DLC-1").createRfcommSocketToServiceRecord(Start.SERIAL).close();
        MainActivity main = Start.launch();
        shadowOf(main.lvDevices).performItemClick(0);
        Screens.waitFor(() -> "Verbinden met DLC-1 is mislukt.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.wachten.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void nameFilterKeepsControllersOnly() {
        MainActivity main = new MainActivity();
        String[] filters = MainActivity.BluetoothFilterNamen;
        // Matching is by substring, so MyDLC-2 passes, and case-sensitive, so dlc-3 does not; an
        // empty filter list matches nothing.
        assertTrue(main.StringContainsitem("MyDLC-2", filters));
        assertTrue(main.StringContainsitem("SBG", filters));
        assertFalse(main.StringContainsitem("dlc-3", filters));
        assertFalse(main.StringContainsitem("DLC", new String[0]));
        // DevicesToName drops null entries, devices without a name and names the filters reject.
        BluetoothDevice[] devices = {Start.device(1, "DLC-1"), null, Start.device(2, null), Start.device(3, "Koptelefoon")};
        assertArrayEquals(new String[]{"DLC-1"}, main.DevicesToName(devices, filters));
    }
}
