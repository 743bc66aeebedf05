/*
 * Two distinct instances behind a private constructor, so == on them identifies the state.
 */
package com.valtarex.kvm.core;

// The state a key message reports.
public final class KeyState {
    public static final KeyState DOWN = new KeyState();
    public static final KeyState UP = new KeyState();

    private KeyState() {
    }
}
