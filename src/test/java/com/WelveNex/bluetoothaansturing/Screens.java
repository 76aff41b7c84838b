package com.WelveNex.bluetoothaansturing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Test helpers: run the main looper until the app's background work shows a result. */
class Screens {

    static <T> T waitFor(Supplier<T> result) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps a row of MainActivity's list and opens the control screen that it starts. */
    static VerbondenActivity connect(MainActivity main, int row) {
        shadowOf(main.lvDevices).performItemClick(row);
        Intent next = waitFor(() -> shadowOf(main).getNextStartedActivity());
        VerbondenActivity screen = Robolectric.buildActivity(VerbondenActivity.class, next).setup().get();
        waitFor(() -> screen.btnBlokken);
        return settle(screen);
    }

    /** Waits until the control screen's current task has closed its wait dialog. */
    static VerbondenActivity settle(VerbondenActivity screen) {
        waitFor(() -> !screen.Wachten.isShowing());
        return screen;
    }

    /** Opens the blocks dialog once the blocks are read, and returns its views in the order shown. */
    static List<View> blocks(VerbondenActivity screen) {
        screen.btnBlokken.performClick();
        settle(screen);
        List<View> views = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
        return views;
    }

    /** Pulls the stand-in controller's plug: what the app writes to it fails from now on. */
    static void unplug() throws IOException {
        shadowOf(Start.device(0, "DLC-1").createRfcommSocketToServiceRecord(Start.SERIAL)).getOutputStreamSink().close();
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int child = 0; child != ((ViewGroup) view).getChildCount(); child++) {
                collect(((ViewGroup) view).getChildAt(child), views);
            }
        }
    }

    /** The dialog's text fields tagged as dim (VerbondenActivity.INPUT_VELD_ID) or time, block 0 first. */
    static List<TextView> tagged(List<View> views, int tag) {
        List<TextView> fields = new ArrayList<>();
        for (View view : views) {
            if (Integer.valueOf(tag).equals(view.getTag())) fields.add((TextView) view);
        }
        return fields;
    }

    static Button button(List<View> views, String text) {
        for (View view : views) {
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        }
        throw new AssertionError("no button " + text);
    }
}
