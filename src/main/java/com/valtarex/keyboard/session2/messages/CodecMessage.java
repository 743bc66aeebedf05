/*
 * Reads one big-endian int, the payload's first 4 bytes, as the codec; fewer bytes raise
 * EOFException.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class CodecMessage extends Message {
    protected int codec;

    public int getCodec() {
        return codec;
    }

    protected void read(DataInputStream in) throws IOException {
        codec = in.readInt();
    }
}
