package com.WelveNex.bluetoothaansturing;

import static org.junit.Assert.assertEquals;

import android.widget.SpinnerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerbondenActivityTest {

    DlcController controller;
    VerbondenActivity screen;

    @Before
    public void open() throws Exception {
        controller = Start.phone("DLC-1", "Koptelefoon");
        screen = Screens.connect(Start.launch(), 0);
    }

    @Test
    public void opensWithTheControllersModesDimAndFade() {
        assertEquals("DLC-1", screen.getTitle().toString());
        SpinnerAdapter modes = screen.spModes.getAdapter();
        assertEquals(4, modes.getCount());
        assertEquals("DAG", modes.getItem(0));
        assertEquals("DAG", screen.spModes.getSelectedItem());
        assertEquals("60", screen.txtDim.getText().toString());
        assertEquals(60, screen.sbDim.getProgress());
        assertEquals("40", screen.txtFade.getText().toString());
        assertEquals(40, screen.sbFade.getProgress());
    }
}
