/*
 * Reads one big-endian int as the switch value from the payload's first 4 bytes; later bytes are
 * ignored.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class SwitchMessage extends Message {
    protected int switchValue;

    public int getSwitchValue() {
        return switchValue;
    }

    protected void read(DataInputStream in) throws IOException {
        switchValue = in.readInt();
    }
}
