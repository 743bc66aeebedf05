/*
 * Holds the session's debug flag, set through setDebug for subclasses.
 */
package com.valtarex.kvm.core;

public class Config {
    protected boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
