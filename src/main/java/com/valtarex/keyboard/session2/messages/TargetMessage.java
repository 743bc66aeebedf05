/*
 * Reads one modified UTF-8 string with a 2-byte length as the login name; later bytes are ignored.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class TargetMessage extends Message {
    protected String loginName;

    public String getLoginName() {
        return loginName;
    }

    protected void read(DataInputStream in) throws IOException {
        loginName = in.readUTF();
    }
}
