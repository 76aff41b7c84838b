/*
 * Static holder that carries Bluetooth state between screens: MainActivity seeds its sockets from
 * getSockets, publishes snapshots through setSockets, and checks and extends the device list
 * before connecting.
 */
package com.WelveNex.bluetoothaansturing;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.ArrayList;

public class ShareActivity {

    private static ArrayList<BluetoothSocket> VerbondenSockets = new ArrayList<>();
    /**
     * Returned by reference, so callers add to it directly; MainActivity skips connecting any
     * device already in it.
     */
    private static ArrayList<BluetoothDevice> BluetoothDevices = new ArrayList<>();
    /**
     * Null until the first setSockets, which onCreate checks before copying.
     */
    private static BluetoothSocket[] sockets;
    private static BluetoothDevice DezeDevice;

    public static BluetoothDevice getDezeDevice() {
        return DezeDevice;
    }

    public static void setDezeDevice(BluetoothDevice dezeDevice) {
        DezeDevice = dezeDevice;
    }

    public static ArrayList<BluetoothDevice> getBluetoothDevices() {
        return BluetoothDevices;
    }

    public static ArrayList<BluetoothSocket> getVerbondenSockets() {
        return VerbondenSockets;
    }

    public static BluetoothSocket[] getSockets() {
        return sockets;
    }

    public static void setSockets(BluetoothSocket[] msockets) {
        sockets = msockets;
    }


}
