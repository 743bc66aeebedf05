/*
 * Reads a session state report in this payload order: a state int, a detail string, a client id, a
 * counted string map, an options int and three one-byte booleans. A truncated payload raises
 * EOFException partway and leaves the fields before the break set from this read.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

// connectDetails: a count, then UTF key and value pairs.
public class StateMessage extends Message {
    protected int state;
    protected String stateDetail;
    protected int clientId;
    protected HashMap connectDetails;
    protected int connectOptions;
    protected boolean authenticated;
    protected boolean statusValid;
    protected boolean statusSet;

    public int getState() {
        return state;
    }

    public String getStateDetail() {
        return stateDetail;
    }

    public int getClientId() {
        return clientId;
    }

    public HashMap getConnectDetails() {
        return connectDetails;
    }

    public int getConnectOptions() {
        return connectOptions;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isStatusValid() {
        return statusValid;
    }

    public boolean isStatusSet() {
        return statusSet;
    }

    protected void read(DataInputStream in) throws IOException {
        state = in.readInt();
        stateDetail = in.readUTF();
        clientId = in.readInt();
        // A new map on each read, so a map returned by an earlier read is not changed.
        connectDetails = new HashMap();
        // The count is read once. Zero or a negative count gives an empty map. A repeated key
        // keeps its last value: a count of 2 followed by a,1,a,2 leaves a mapped to 2.
        for (int n = in.readInt(); n > 0; n--) {
            connectDetails.put(in.readUTF(), in.readUTF());
        }
        connectOptions = in.readInt();
        authenticated = in.readBoolean();
        statusValid = in.readBoolean();
        statusSet = in.readBoolean();
    }
}
