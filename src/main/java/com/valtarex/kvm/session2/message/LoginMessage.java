/*
 * A message with id 1 carrying the login in a fixed order: the protocol flag, user name, password,
 * encryption number, width, height and session id.
 */
package com.valtarex.kvm.session2.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class LoginMessage extends Message {
    protected boolean newProtocol;
    /**
     * The empty defaults give write a string even if setCredentials is never called.
     */
    protected String userName = "";
    protected String password = "";
    protected int encryption;
    protected int width;
    protected int height;
    protected int sessionId;

    public LoginMessage(boolean newProtocol) {
        super(1);
        this.newProtocol = newProtocol;
    }

    public void setCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public void setEncryption(int encryption) {
        this.encryption = encryption;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    protected void write(DataOutputStream out) throws IOException {
        out.writeBoolean(newProtocol);
        // writeUTF adds a 2-byte length prefix, and null becomes empty. A string whose encoding
        // exceeds 65535 bytes makes writeUTF throw, which getBytes rethrows as
        // IllegalStateException.
        out.writeUTF(userName == null ? "" : userName);
        out.writeUTF(password == null ? "" : password);
        // Four 32-bit ints follow, so the payload is 1 + (2 + name) + (2 + password) + 16 bytes. A
        // one-letter name with an empty password gives 22 bytes.
        out.writeInt(encryption);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(sessionId);
    }
}
