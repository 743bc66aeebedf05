/*
 * Lets callers register display listeners, announce the start and end of an update, read the
 * width, and get or set frame indexes.
 */
package com.valtarex.keyboard.core;

public interface DisplayControl {
    void addListener(DisplayListener listener);

    int getWidth();

    void notifyBeginUpdate();

    void notifyEndUpdate();

    int getFrameIndex();

    void setFrameIndex(int frameIndex);

    int getSafeFrameIndex();
}
