/*
 * Reads the index as one big-endian int, the payload's first 4 bytes; fewer bytes raise
 * EOFException.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class IndexMessage extends Message {
    protected int index;

    public int getIndex() {
        return index;
    }

    protected void read(DataInputStream in) throws IOException {
        index = in.readInt();
    }
}
