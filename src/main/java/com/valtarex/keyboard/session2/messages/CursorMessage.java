/*
 * Reads one big-endian int, the payload's first 4 bytes, as the cursor; any later bytes are
 * ignored.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class CursorMessage extends Message {
    protected int cursor;

    public int getCursor() {
        return cursor;
    }

    protected void read(DataInputStream in) throws IOException {
        cursor = in.readInt();
    }
}
