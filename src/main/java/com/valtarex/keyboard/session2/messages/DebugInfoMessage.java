/*
 * Reads a code int, then a text string in DataInput's modified UTF-8, whose 2-byte length caps it
 * at 65535 encoded bytes.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class DebugInfoMessage extends Message {
    protected int code;
    protected String text;

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    protected void read(DataInputStream in) throws IOException {
        code = in.readInt();
        text = in.readUTF();
    }
}
