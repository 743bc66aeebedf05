/*
 * Implements CallbackHandler with no members of its own, keeping only its session.
 */
package com.valtarex.session2;

import com.valtarex.kvm.core.CallbackHandler;

public class SessionCallbacks implements CallbackHandler {
    protected SessionClient session;

    public SessionCallbacks(SessionClient session) {
        this.session = session;
    }
}
