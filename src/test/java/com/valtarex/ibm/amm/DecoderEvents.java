/*
 * Implements DecoderListener by adding one line per LED, status, size or frame-complete callback
 * to a synchronized list, which the plug-in's threads write while tests read it; newFrameAction
 * and notifyError record nothing. The static await polls a condition, so tests can wait on those
 * threads without fixed sleeps.
 */
package com.valtarex.ibm.amm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.asm.remotekvm.DecoderListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

// The host's side in the plug-in tests: records what the plug-in tells its listener.
public class DecoderEvents implements DecoderListener {
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    // How often event was recorded so far (the list is read while the plug-in's threads add to it).
    public int count(String event) {
        // Synchronizes on the list because counting iterates over it, and the synchronized wrapper
        // guards only single calls.
        synchronized (events) {
            return Collections.frequency(events, event);
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 200 times with 25 ms between checks, about 5 s in all, then asserts once
        // more, so a condition that turns true during the last pause still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    public void videoSizeChanged(int width, int height) {
        events.add("size " + width + "x" + height);
    }

    public void newFrameAction() {
    }

    public void frameCompleteAction() {
        events.add("frame");
    }

    public void notifyError(int code, String message, Object detail) {
    }

    public void ledStatusChanged(short leds) {
        events.add("led " + leds);
    }

    public void sessionStatus(int status) {
        events.add("status " + status);
    }
}
