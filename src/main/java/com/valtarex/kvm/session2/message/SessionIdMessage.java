/*
 * A message with id 7 whose 8-byte payload is the session id, then the client id. Both stay 0
 * unless set.
 */
package com.valtarex.kvm.session2.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class SessionIdMessage extends Message {
    protected int sessionId;
    protected int clientId;

    public SessionIdMessage() {
        super(7);
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    protected void write(DataOutputStream out) throws IOException {
        out.writeInt(sessionId);
        out.writeInt(clientId);
    }
}
