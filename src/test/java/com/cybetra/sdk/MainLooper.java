/*
 * Lets tests poll for work done on other threads while still draining the main looper, so that
 * callbacks posted there can run.
 */
package com.cybetra.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;

/** Waits for the SDK's worker threads and the server stand-ins, running the main looper meanwhile. */
public final class MainLooper {
    private MainLooper() {
    }

    /** Runs the main looper until condition holds; fails after about ten seconds. */
    public static void await(BooleanSupplier condition) {
        // 500 rounds of about 20 ms each give the ten-second limit, and the loop stops early once
        // the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
