/*
 * Receives frame buffer changes: a new size, an updated region, and each frame's start and
 * completion.
 */
package com.valtarex.kvm.client;

// Told by the session's ImageTarget how its frame buffer changes.
public interface ImageDecoder {
    void videoSizeChanged(int width, int height);

    void videoRegionUpdated(int x, int y, int width, int height);

    void newFrameAction();

    void frameCompleteAction();
}
