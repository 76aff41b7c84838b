package com.WelveNex.bluetoothaansturing;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsOnlyPairedControllers() throws Exception {
        Start.phone("DLC-1", "Koptelefoon");
        ListAdapter list = Start.launch().lvDevices.getAdapter();
        assertEquals(1, list.getCount());
        assertEquals("DLC-1", list.getItem(0));
    }
}
