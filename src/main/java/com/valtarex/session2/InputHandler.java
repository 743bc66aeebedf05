/*
 * Turns key presses and releases into session commands that differ only in their KeyState; the key
 * code is passed boxed, and any IOException from sendCommand reaches the caller.
 */
package com.valtarex.session2;

import com.valtarex.kvm.core.KeyState;

import java.io.IOException;

// The session's keyboard: each key goes out as a key message (sendCommand 3).
public class InputHandler {
    protected SessionClient session;

    public InputHandler(SessionClient session) {
        this.session = session;
    }

    public void press(int key) throws IOException {
        session.sendCommand(3, KeyState.DOWN, Integer.valueOf(key));
    }

    public void release(int key) throws IOException {
        session.sendCommand(3, KeyState.UP, Integer.valueOf(key));
    }
}
