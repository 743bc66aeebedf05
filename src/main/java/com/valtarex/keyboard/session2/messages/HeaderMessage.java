/*
 * Reads a name, then a value, each a 2-byte length followed by modified UTF-8; an empty string
 * costs only its 2 length bytes.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class HeaderMessage extends Message {
    protected String name;
    protected String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    protected void read(DataInputStream in) throws IOException {
        name = in.readUTF();
        value = in.readUTF();
    }
}
