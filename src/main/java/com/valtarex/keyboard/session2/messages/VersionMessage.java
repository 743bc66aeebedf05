/*
 * Reads the major, then the minor version as two big-endian ints, 8 bytes: 0 0 0 2 0 0 0 5 gives
 * major 2 and minor 5.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class VersionMessage extends Message {
    protected int majorVersion;
    protected int minorVersion;

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    protected void read(DataInputStream in) throws IOException {
        majorVersion = in.readInt();
        minorVersion = in.readInt();
    }
}
