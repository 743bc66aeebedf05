/*
 * A Module subclass keeping one int, overwritten on each applyCursor call.
 */
package com.valtarex.session2;

import com.valtarex.kvm.module.Module;

// The session's settings module: the cursor the server last named.
public class SessionSettings extends Module {
    protected int cursor;

    public void applyCursor(int cursor) {
        this.cursor = cursor;
    }
}
