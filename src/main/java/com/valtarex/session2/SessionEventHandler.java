/*
 * Implements EventHandler with no members of its own, keeping only its session.
 */
package com.valtarex.session2;

import com.valtarex.kvm.core.EventHandler;

public class SessionEventHandler implements EventHandler {
    protected SessionClient session;

    public SessionEventHandler(SessionClient session) {
        this.session = session;
    }
}
