/*
 * Reads a one-byte boolean, true for any nonzero byte, then a mode int: five bytes in all, flag
 * first.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class ModeMessage extends Message {
    protected boolean enabled;
    protected int mode;

    public boolean isEnabled() {
        return enabled;
    }

    public int getMode() {
        return mode;
    }

    protected void read(DataInputStream in) throws IOException {
        enabled = in.readBoolean();
        mode = in.readInt();
    }
}
