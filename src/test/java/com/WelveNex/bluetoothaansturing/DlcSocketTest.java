package com.WelveNex.bluetoothaansturing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlcSocketTest {

    @Test
    public void readsBlockTimesOnTheTwentyFourHourClock() throws Exception {
        DlcController controller = Start.phone();
        controller.blocks[2] = new DlcController.Block(0, 12, 30, 45, 46);
        controller.blocks[3] = new DlcController.Block(0, 0, 15, 5, 5);
        BluetoothSocket socket = Start.device(0, "DLC-1").createRfcommSocketToServiceRecord(Start.SERIAL);
        DlcSocket dlc = new DlcSocket(new BluetoothSocket[]{socket});
        dlc.getParameters();

        assertEquals(12, dlc.getNR_2().tijd.getHours());
        assertEquals(30, dlc.getNR_2().tijd.getMinutes());
        assertEquals(45, dlc.getNR_2().H_1);
        assertEquals(46, dlc.getNR_2().H_2);
        assertEquals(0, dlc.getNR_3().tijd.getHours());
        assertEquals(22, dlc.getNR_1().tijd.getHours());
        assertNull(dlc.getNR_4());
    }
}
