/*
 * Checks AbstractDisplay's size checks and clip reporting through an anonymous subclass with no
 * overrides and a listener that records each callback as one line. setSize runs first, and the
 * second flushClip reports the whole 100x50 display, so the size bounds the reset clip.
 * setFrameIndex, invalidateRange and flushClip are called in that order.
 */
package com.valtarex.keyboard.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AbstractDisplayTest {
    private final List<String> events = new ArrayList<String>();
    private final AbstractDisplay display = new AbstractDisplay() { };

    AbstractDisplayTest() {
        display.addListener(new DisplayListener() {
            public void onUpdate() { events.add("update"); }
            public void onResize(int width, int height) { events.add("resize " + width + " " + height); }
            public void onBeginUpdate() { events.add("begin"); }
            public void onEndUpdate() { events.add("end"); }
            // The listener receives right, bottom, left, top, and records them as left, top,
            // right, bottom.
            public void onClipChanged(int right, int bottom, int left, int top) {
                events.add("clip " + left + " " + top + " " + right + " " + bottom);
            }
        });
    }

    @Test
    void setSizeRejectsABadSizeAndNotifiesAResize() {
        // A zero width or a negative height throws and sends no resize, as the single resize in
        // the final list shows.
        assertThrows(RuntimeException.class, () -> display.setSize(0, 10));
        assertThrows(RuntimeException.class, () -> display.setSize(10, -1));
        display.setSize(100, 50);
        assertEquals("[resize 100 50]", events.toString());
    }

    @Test
    void flushClipReportsTheClipThenResetsItToTheWholeDisplay() {
        display.setSize(100, 50);
        // Index 205 with a range of 10 on a 100-wide display is reported as left 4, top 2, right
        // 15, bottom 3.
        display.setFrameIndex(205);
        display.invalidateRange(10);
        display.flushClip();
        // The second flush, with nothing invalidated since the first, reports the whole display
        // from 0,0 to 100,50, which shows that the first flush reset the clip.
        display.flushClip();
        assertEquals("[resize 100 50, clip 4 2 15 3, clip 0 0 100 50]", events.toString());
    }
}
