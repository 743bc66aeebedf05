/*
 * Implements DataHandler with no members of its own, keeping only its session.
 */
package com.valtarex.session2;

import com.valtarex.kvm.core.DataHandler;

public class SessionDataHandler implements DataHandler {
    protected SessionClient session;

    public SessionDataHandler(SessionClient session) {
        this.session = session;
    }
}
