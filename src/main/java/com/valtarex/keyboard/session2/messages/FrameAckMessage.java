/*
 * Reads the frame id as one big-endian int from the first 4 payload bytes; later bytes are
 * ignored.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class FrameAckMessage extends Message {
    protected int frameId;

    public int getFrameId() {
        return frameId;
    }

    protected void read(DataInputStream in) throws IOException {
        frameId = in.readInt();
    }
}
