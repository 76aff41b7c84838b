package com.WelveNex.bluetoothaansturing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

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
}
