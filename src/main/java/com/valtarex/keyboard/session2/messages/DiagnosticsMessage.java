/*
 * Reads component, severity and code as three ints, then text as modified UTF-8 with a 2-byte
 * length. The payload needs 12 bytes plus 2 plus the text's encoded size; a shorter one ends in
 * EOFException.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class DiagnosticsMessage extends Message {
    protected int component;
    protected int severity;
    protected int code;
    protected String text;

    public int getComponent() {
        return component;
    }

    public int getSeverity() {
        return severity;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    protected void read(DataInputStream in) throws IOException {
        component = in.readInt();
        severity = in.readInt();
        code = in.readInt();
        text = in.readUTF();
    }
}
