/*
 * Reads x and y as two ints, then takes every remaining payload byte as data, so data is empty
 * when the payload is exactly 8 bytes.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class RegionMessage extends Message {
    protected int x;
    protected int y;
    protected byte[] data;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public byte[] getData() {
        return data;
    }

    protected void read(DataInputStream in) throws IOException {
        x = in.readInt();
        y = in.readInt();
        data = rest(in);
    }
}
