/*
 * Receives display events: updates, resizes, the start and end of an update, and clip changes
 * given right and bottom first.
 */
package com.valtarex.keyboard.core;

public interface DisplayListener {
    void onUpdate();

    void onResize(int width, int height);

    void onBeginUpdate();

    void onEndUpdate();

    // Called as AbstractDisplay.flushClip passes the clip.
    void onClipChanged(int right, int bottom, int left, int top);
}
