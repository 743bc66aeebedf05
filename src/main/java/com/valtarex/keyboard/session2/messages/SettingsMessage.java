/*
 * Reads six big-endian ints, 24 bytes, in the order phase, vertical offset, horizontal offset,
 * brightness, contrast and noise filter. All six share one type, so reordering two reads would
 * swap those values without any error. Extra bytes are ignored.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class SettingsMessage extends Message {
    protected int phase;
    protected int verticalOffset;
    protected int horizontalOffset;
    protected int brightness;
    protected int contrast;
    protected int noiseFilter;

    public int getPhase() {
        return phase;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

    public int getHorizontalOffset() {
        return horizontalOffset;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public int getNoiseFilter() {
        return noiseFilter;
    }

    protected void read(DataInputStream in) throws IOException {
        phase = in.readInt();
        verticalOffset = in.readInt();
        horizontalOffset = in.readInt();
        brightness = in.readInt();
        contrast = in.readInt();
        noiseFilter = in.readInt();
    }
}
