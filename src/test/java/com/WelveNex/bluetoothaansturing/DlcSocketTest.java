/*
 * Drives DlcSocket against the DlcController that Start.phone starts and checks four things: what
 * getParameters reads back, that the dim, fade and mode setters reach every socket in the group,
 * that a reply split over two writes is read in full, and that a missing or unplugged controller
 * ends in DlcException.
 */
package com.WelveNex.bluetoothaansturing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class DlcSocketTest {

    @Test
    public void readsBlockTimesOnTheTwentyFourHourClock() throws Exception {
        // Blocks 2 and 3 are set before the socket is created, so the settings reply lists them;
        // block 4 stays null and is printed with x fields.
        DlcController controller = Start.phone();
        controller.blocks[2] = new DlcController.Block(0, 12, 30, 45, 46);
        controller.blocks[3] = new DlcController.Block(0, 0, 15, 5, 5);
        BluetoothSocket socket = Start.device(0, "DLC-1").createRfcommSocketToServiceRecord(Start.SERIAL);
        DlcSocket dlc = new DlcSocket(new BluetoothSocket[]{socket});
        dlc.getParameters();

        // Block 2 at 12:30 must read 12, and block 3 at 00:15 must read 0 rather than 12. Its two
        // dim values land in H_1 and H_2, block 1 keeps its 22:15, and the null block 4 reads as
        // null.
        assertEquals(12, dlc.getNR_2().tijd.getHours());
        assertEquals(30, dlc.getNR_2().tijd.getMinutes());
        assertEquals(45, dlc.getNR_2().H_1);
        assertEquals(46, dlc.getNR_2().H_2);
        assertEquals(0, dlc.getNR_3().tijd.getHours());
        assertEquals(22, dlc.getNR_1().tijd.getHours());
        assertNull(dlc.getNR_4());
    }

    @Test
    public void everyControllerOfTheGroupTakesModeDimAndFade() throws Exception {
        DlcController first = Start.phone();
        first.h0 = first.h1 = 90;
        first.fade = 100;
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // This second controller, on its own socket, keeps the defaults h0 60, fade 40 and mode
        // DAG, while the first was changed to 90 and 100.
        DlcController last = new DlcController(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).start();
        DlcSocket dlc = new DlcSocket(new BluetoothSocket[]{Start.device(0, "DLC-1").createRfcommSocketToServiceRecord(Start.SERIAL), socket});
        dlc.getParameters();
        // The cache now holds the last controller's dim 60, fade 40 and mode DAG.
        dlc.setDim(60);
        dlc.setFade(40);
        dlc.setMode("NACHT");
        // The first controller still gets 60 and 40 although these equal the cached values. Both
        // controllers step from DAG to NACHT.
        assertEquals(60, first.h0);
        assertEquals(40, first.fade);
        assertEquals("NACHT", first.mode());
        assertEquals("NACHT", last.mode());
    }

    @Test
    public void readsAReplyThatArrivesInPieces() throws Exception {
        Start.phone();
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShareActivity.getVerbondenSockets().add(socket);
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        Thread serial = new Thread(() -> {
            try {
                // The reply comes in two writes 300 ms apart, and FADE appears only in the second,
                // which ends with the prompt.
                device.write("\r\nAGE= 3\r\n".getBytes());
                Thread.sleep(300);
                device.write("FADE= 40\r\n>".getBytes());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        serial.start();
        DlcSocket dlc = new DlcSocket(new BluetoothSocket[]{socket});
        dlc.getParameters();
        assertEquals(40, dlc.getFade());
    }

    @Test
    public void aControllerThatIsGoneRaisesDlcExceptionInsteadOfRetryingForever() throws Exception {
        // With no sockets at all, refreshModes must fail at once. After Screens.unplug, writes to
        // the DLC-1 socket fail and getParameters must throw as well.
        assertThrows(DlcException.class, () -> new DlcSocket(new BluetoothSocket[0]).refreshModes());
        Start.phone();
        DlcSocket dlc = new DlcSocket(new BluetoothSocket[]{Start.device(0, "DLC-1").createRfcommSocketToServiceRecord(Start.SERIAL)});
        Screens.unplug();
        assertThrows(DlcException.class, () -> dlc.getParameters());
    }
}
