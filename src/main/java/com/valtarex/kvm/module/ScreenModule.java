/*
 * Decodes region updates into a VideoBuffer through DecoderCore and reports each decoded area to
 * the attached ImageDecoder. update computes the region's linear start offset, then decode and
 * process drive the core. The buffer's listener callbacks, newFrame and frameComplete, position
 * the write and compute the changed rectangle. The row length used for the offset comes from the
 * first two data bytes, while frameComplete divides by the buffer's own width.
 */
package com.valtarex.kvm.module;

import com.valtarex.image.common.VideoListener;
import com.valtarex.image.decoder.DecoderCore;
import com.valtarex.image.decoder.VideoBuffer;
import com.valtarex.kvm.client.ImageDecoder;
import com.valtarex.kvm.client.ImageTarget;
import com.valtarex.logging.ClipRect;

import java.awt.image.ColorModel;
import java.io.IOException;

// The session's frame buffer: each region's data (an update buffer of the frame's size, see
// image.decoder) is decoded by the pixel decoders into the VideoBuffer from the region's x and y.
public class ScreenModule extends Module implements ImageTarget, VideoListener {
    protected final VideoBuffer buffer = new VideoBuffer();
    protected final DecoderCore core = new DecoderCore(buffer);
    protected final ClipRect updated = new ClipRect();
    protected ImageDecoder decoder;
    protected int origin;

    public ScreenModule() {
        // Registers this module as the buffer's listener, so size and frame callbacks reach the
        // methods below.
        buffer.setListener(this);
        core.setMode(2);
    }

    /**
     * Synchronized so that origin, set here and read by the callbacks during decoding, belongs to
     * one region at a time. For example, leading bytes 0x03 0x20 give 800, and with x=10, y=2 that
     * gives origin 1610. Data shorter than two bytes throws.
     */
    public synchronized void update(int x, int y, byte[] data) throws IOException {
        origin = y * (((data[0] & 0xff) << 8) | (data[1] & 0xff)) + x;
        // The whole array, including the two leading bytes, goes to the core.
        core.decode(data, 0, data.length);
        core.process();
    }

    public int getWidth() {
        return buffer.getWidth();
    }

    public int getHeight() {
        return buffer.getHeight();
    }

    /**
     * Pixels are always reported in the default 8-bit ARGB colour model.
     */
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    public Object getPixels() {
        return buffer.getPixels();
    }

    public ClipRect getUpdatedRegion() {
        return updated;
    }

    public void setImageDecoder(ImageDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Forwarded only when an ImageDecoder is attached; otherwise the new size is dropped.
     */
    public void sizeChanged(int width, int height) {
        if (decoder != null) {
            decoder.videoSizeChanged(width, height);
        }
    }

    public void imageProducerReady() {
    }

    // A region starts: the decoding begins at its place.
    public void newFrame() {
        // Clearing the rectangle here means a region that writes nothing reports an empty area.
        buffer.setPosition(origin);
        updated.set(0, 0, 0, 0);
        if (decoder != null) {
            decoder.newFrameAction();
        }
    }

    public void regionUpdated(int x, int y, int width, int height) {
    }

    // The rows from the region's start to where its decoding ended.
    public void frameComplete() {
        int w = buffer.getWidth();
        // end is capped at the buffer's last pixel. With w=800 and origin=1610, an end of 1700
        // gives top 2 and bottom 3, one row, so left is 10 and right is 100. An end of 2500 gives
        // bottom 4, two rows, at full width 0..800.
        int end = Math.min(buffer.getPosition(), w * buffer.getHeight());
        // A zero width, or nothing written past origin, keeps the empty rectangle from newFrame.
        if (w > 0 && end > origin) {
            int top = origin / w;
            int bottom = (end - 1) / w + 1;
            boolean oneRow = bottom - top == 1;
            updated.set(oneRow ? origin % w : 0, top, oneRow ? (end - 1) % w + 1 : w, bottom);
        }
        if (decoder != null) {
            decoder.frameCompleteAction();
        }
    }
}
