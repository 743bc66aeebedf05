/*
 * One object serves as both the session's property listener and the connection's listener, and
 * forwards both kinds of event to the AVSPComponent it was made for.
 */
package com.valtarex.ibm.amm;

import com.valtarex.kvm.core.AbstractClient;
import com.valtarex.kvm.core.ConnectionListener;
import com.valtarex.session2.SessionListener;

import java.beans.PropertyChangeEvent;

// Passes the session's events on to the component's listeners. Connection changes become
// sessionStatus: CONNECTED when the session is up, DISCONNECTED when it ends (the connection
// thread reports 1 when it fails). All session properties share one name, so they are told
// apart by value: a Byte is the connection state, reported as ledStatusChanged.
class AVSPSessionListener implements SessionListener, ConnectionListener {
    static final int CONNECTED = 0;
    static final int DISCONNECTED = 2;
    protected AVSPComponent component;

    AVSPSessionListener(AVSPComponent component) {
        this.component = component;
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Only Byte values trigger an LED report; values of every other type are ignored.
        if (event.getNewValue() instanceof Byte) {
            component.fireLEDStatus();
        }
    }

    /**
     * Temporary credentials are ignored.
     */
    public void temporaryCredentialsReceived(String server, String key) {
    }

    public void connectionChanged(AbstractClient client, boolean connected) {
        // true becomes 0 and false becomes 2.
        component.fireSessionStatus(connected ? CONNECTED : DISCONNECTED);
    }
}
