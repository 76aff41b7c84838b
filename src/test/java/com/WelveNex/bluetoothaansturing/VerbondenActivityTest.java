/*
 * Opens VerbondenActivity for DLC-1 through the start screen before each test. It checks that
 * mode, dim and fade changes, and the blocks dialog's read, erase, send, save and load actions,
 * reach the DlcController and come back on screen. Fields are found by the tags VerbondenActivity
 * gives them, and Screens.settle waits for the wait dialog to close before the controller is
 * checked. Screens.unplug makes writes fail for the error cases.
 */
package com.WelveNex.bluetoothaansturing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerbondenActivityTest {

    DlcController controller;
    VerbondenActivity screen;
    /**
     * A time field shows its time or notSet, followed by a newline and this hint.
     */
    String klik;
    String notSet;

    @Before
    public void open() throws Exception {
        // Koptelefoon is filtered out of the list, so row 0 is DLC-1.
        controller = Start.phone("DLC-1", "Koptelefoon");
        screen = Screens.connect(Start.launch(), 0);
        klik = "\n" + screen.getString(R.string.DLC_NR_KLIK_HIER);
        notSet = screen.getString(R.string.DLC_NUMMERS_NOT_SET);
    }

    static List<TextView> dims(List<View> views) {
        return Screens.tagged(views, VerbondenActivity.INPUT_VELD_ID);
    }

    static List<TextView> times(List<View> views) {
        return Screens.tagged(views, VerbondenActivity.DATUM_VELD_ID);
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Opens the field's time picker by clicking it, sets the time and presses OK.
     */
    static void pickTime(TextView field, int hour, int minute) {
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Dim and fade fields get text followed by the Done action, while the blocks dialog fields are
     * checked on setText alone.
     */
    void type(TextView field, String value) {
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void opensWithTheControllersModesDimAndFade() {
        assertEquals("DLC-1", screen.getTitle().toString());
        SpinnerAdapter modes = screen.spModes.getAdapter();
        // Four modes with DAG first and selected, and dim 60 and fade 40 in both fields and
        // sliders, from the controller's defaults.
        assertEquals(4, modes.getCount());
        assertEquals("DAG", modes.getItem(0));
        assertEquals("DAG", screen.spModes.getSelectedItem());
        assertEquals("60", text(screen.txtDim));
        assertEquals(60, screen.sbDim.getProgress());
        assertEquals("40", text(screen.txtFade));
        assertEquals(40, screen.sbFade.getProgress());
    }

    @Test
    public void aNewStartScreenConnectsTheSameControllerAgain() throws Exception {
        VerbondenActivity again = Screens.connect(Start.launch(), 0);
        assertEquals("DAG", again.spModes.getSelectedItem());
    }

    @Test
    public void choosingAModeStepsTheControllerToIt() {
        // Spinner position 2 is FEEST; the controller moves one mode per key, and must end on
        // FEEST.
        screen.spModes.setSelection(2);
        Screens.waitFor(() -> "FEEST".equals(screen.spModes.getSelectedItem()) && !screen.Wachten.isShowing());
        assertEquals("FEEST", controller.mode());
    }

    @Test
    public void dimFromSliderOrTextFieldReachesTheController() {
        // The slider value is sent when tracking stops. A value entered in the text field sets
        // both h0 and h1 and moves the slider.
        screen.sbDim.setProgress(30);
        screen.lsSbDim.onStopTrackingTouch(screen.sbDim);
        Screens.settle(screen);
        assertEquals(30, controller.h0);
        assertEquals("30", text(screen.txtDim));

        screen.rbText.performClick();
        type(screen.txtDim, "75");
        Screens.settle(screen);
        assertEquals(75, controller.h0);
        assertEquals(75, controller.h1);
        assertEquals(75, screen.sbDim.getProgress());

        // 150 is out of range: a toast, the field back at 75 and the controller unchanged; an
        // empty field gives the same toast and revert.
        type(screen.txtDim, "150");
        assertEquals("Kies een waarde van 0 tot 100.", ShadowToast.getTextOfLatestToast());
        assertEquals("75", text(screen.txtDim));
        assertEquals(75, controller.h0);

        ShadowToast.reset();
        type(screen.txtDim, "");
        assertEquals("Kies een waarde van 0 tot 100.", ShadowToast.getTextOfLatestToast());
        assertEquals("75", text(screen.txtDim));
    }

    @Test
    public void fadeFromTheTextFieldReachesTheController() {
        screen.rbText.performClick();
        // Fade allows 0 to 255, so 200 is sent and 300 is refused the same way as dim.
        type(screen.txtFade, "200");
        Screens.settle(screen);
        assertEquals(200, controller.fade);
        assertEquals(200, screen.sbFade.getProgress());

        type(screen.txtFade, "300");
        assertEquals("Kies een waarde van 0 tot 255.", ShadowToast.getTextOfLatestToast());
        assertEquals("200", text(screen.txtFade));
        assertEquals(200, controller.fade);

        ShadowToast.reset();
        type(screen.txtFade, "");
        assertEquals("Kies een waarde van 0 tot 255.", ShadowToast.getTextOfLatestToast());
        assertEquals("200", text(screen.txtFade));
    }

    @Test
    public void radioButtonsSwitchBetweenSlidersAndTextFields() {
        // Text mode hides both sliders and shows both fields; the other radio button reverses
        // that.
        screen.rbText.performClick();
        assertEquals(View.GONE, screen.sbDim.getVisibility());
        assertEquals(View.VISIBLE, screen.txtDim.getVisibility());
        assertEquals(View.GONE, screen.sbFade.getVisibility());
        assertEquals(View.VISIBLE, screen.txtFade.getVisibility());

        screen.rbSleep.performClick();
        assertEquals(View.VISIBLE, screen.sbDim.getVisibility());
        assertEquals(View.GONE, screen.txtDim.getVisibility());
        assertEquals(View.VISIBLE, screen.sbFade.getVisibility());
        assertEquals(View.GONE, screen.txtFade.getVisibility());
    }

    @Test
    public void blocksDialogShowsTheControllersBlocks() {
        List<View> views = Screens.blocks(screen);
        List<TextView> dims = dims(views);
        List<TextView> times = times(views);
        // There is one dim and one time field for each block 0 to 4. Block 0 shows the
        // controller's 50 at 06:30, and block 2, reported empty, shows no dim and notSet.
        assertEquals(5, dims.size());
        assertEquals("50", text(dims.get(0)));
        assertEquals("06:30" + klik, text(times.get(0)));
        assertEquals("", text(dims.get(2)));
        assertEquals(notSet + klik, text(times.get(2)));

        // Typing past 100 gives the range toast and leaves 15, while 100 itself is accepted. A
        // picked time shows as 07:05 with a space and carriage return before the hint, unlike a
        // time read from the controller.
        dims.get(2).setText("150");
        assertEquals("Kies een waarde van 0 tot 100.", ShadowToast.getTextOfLatestToast());
        assertEquals("15", text(dims.get(2)));

        pickTime(times.get(2), 7, 5);
        assertEquals("07:05 \r" + klik, text(times.get(2)));

        dims.get(3).setText("100");
        assertEquals("100", text(dims.get(3)));
    }

    @Test
    public void blocksAreReadBehindAWaitDialogAndALostControllerClosesTheScreen() throws Exception {
        // With writes failing, reading the blocks still shows the wait dialog, then the error
        // toast, and the screen closes.
        Screens.unplug();
        screen.btnBlokken.performClick();
        assertTrue(screen.Wachten.isShowing());
        Screens.settle(screen);
        assertEquals("Er ging iets mis met de controller.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resetBlockIsErasedAndComesBackEmpty() {
        List<View> views = Screens.blocks(screen);
        Screens.button(views, "Blok 0 wissen").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper once. The dialog fields clear at once, the controller's block is
        // null after the wait dialog closes, and a reopened dialog reads it back empty.
        Screens.waitFor(() -> true);
        assertEquals("", text(dims(views).get(0)));
        assertEquals(notSet + klik, text(times(views).get(0)));
        Screens.settle(screen);
        assertNull(controller.blocks[0]);

        List<View> again = Screens.blocks(screen);
        assertEquals("", text(dims(again).get(0)));
        assertEquals(notSet + klik, text(times(again).get(0)));
    }

    @Test
    public void sentScheduleReachesTheControllerAndComesBack() throws Exception {
        List<View> views = Screens.blocks(screen);
        // Block 2 gets dim 40 at 07:05, block 1 loses its dim, and block 3 gets a dim but no time.
        // After sending, blocks 1 and 3 are null at the controller and block 2 holds 7, 5 and 40.
        dims(views).get(2).setText("40");
        pickTime(times(views).get(2), 7, 5);
        dims(views).get(1).setText("");
        dims(views).get(3).setText("30");
        Screens.button(views, "Versturen").performClick();
        Screens.settle(screen);
        assertEquals("Blokken verstuurd.", ShadowToast.getTextOfLatestToast());
        assertNull(controller.blocks[1]);
        assertNull(controller.blocks[3]);
        DlcController.Block sent = controller.blocks[2];
        assertEquals(7, sent.hour);
        assertEquals(5, sent.minute);
        assertEquals(40, sent.dim0);

        List<View> again = Screens.blocks(screen);
        assertEquals("40", text(dims(again).get(2)));
        assertEquals("07:05" + klik, text(times(again).get(2)));
        assertEquals(notSet + klik, text(times(again).get(1)));

        // Sending while writes fail gives the error toast.
        Screens.unplug();
        Screens.button(again, "Versturen").performClick();
        Screens.settle(screen);
        assertEquals("Er ging iets mis met de controller.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedScheduleIsWrittenToTheConfigFile() throws Exception {
        List<View> views = Screens.blocks(screen);
        dims(views).get(2).setText("40");
        pickTime(times(views).get(2), 7, 5);
        // 150 is cut back to 15 as in the dialog. Each block with a dim and a time is saved as
        // number, dim and HH:MM ending in CRLF, and the empty block 4 is left out.
        dims(views).get(3).setText("150");
        pickTime(times(views).get(3), 8, 0);
        Screens.button(views, "Configuratie opslaan").performClick();
        File file = new File(screen.getFilesDir(), "DLC_CONFIGURATIE/CONFIG.txt");
        assertEquals("0 50 06:30\r\n1 20 22:15\r\n2 40 07:05\r\n3 15 08:00\r\n", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void loadFillsTheDialogFromTheConfigFileOrSaysThereIsNoneAndSendingGivesTheControllerExactlyThat() throws Exception {
        List<View> views = Screens.blocks(screen);
        // Without the folder and file, the load says there is no configuration.
        Screens.button(views, "Configuratie laden").performClick();
        assertEquals("Geen configuratie gevonden.", ShadowToast.getTextOfLatestToast());

        File folder = new File(screen.getFilesDir(), "DLC_CONFIGURATIE");
        folder.mkdir();
        // A file naming only block 3 fills that block and clears block 0, which held the
        // controller's values; sending then erases blocks 0 and 1 at the controller.
        Files.write(new File(folder, "CONFIG.txt").toPath(), "3 70 08:45\r\n".getBytes());
        Screens.button(views, "Configuratie laden").performClick();
        assertEquals("Configuratie geladen.", ShadowToast.getTextOfLatestToast());
        assertEquals("70", text(dims(views).get(3)));
        assertEquals("08:45" + klik, text(times(views).get(3)));
        assertEquals("", text(dims(views).get(0)));

        Screens.button(views, "Versturen").performClick();
        Screens.settle(screen);
        assertEquals("Blokken verstuurd.", ShadowToast.getTextOfLatestToast());
        assertNull(controller.blocks[0]);
        assertNull(controller.blocks[1]);
        assertEquals(8, controller.blocks[3].hour);
        assertEquals(70, controller.blocks[3].dim0);
    }
}
