/*
 * Exposes the session's frame buffer for reading: its size, colour model, pixel storage and last
 * changed region, plus a setter for the decoder to notify.
 */
package com.valtarex.kvm.client;

import com.valtarex.logging.ClipRect;

import java.awt.image.ColorModel;

// The session's frame buffer as the host reads it: width x height pixels, scan width = width.
public interface ImageTarget {
    int getWidth();

    int getHeight();

    ColorModel getColorModel();

    Object getPixels();

    // The region the last frame changed.
    ClipRect getUpdatedRegion();

    void setImageDecoder(ImageDecoder decoder);
}
