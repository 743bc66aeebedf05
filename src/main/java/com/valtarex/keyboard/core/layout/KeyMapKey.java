/*
 * Wraps a key code as a table key; its hash is the key code itself, matching equals.
 */
package com.valtarex.keyboard.core.layout;

// Key of a layout table. Only the key code takes part in equality, so a key
// matches whatever char and modifiers it arrives with.
public class KeyMapKey {
    public static int mode;

    protected int keycode;

    /**
     * keychar and modifiers are accepted but not stored, so they cannot affect lookups.
     */
    public KeyMapKey(int keycode, char keychar, int modifiers) {
        this.keycode = keycode;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof KeyMapKey && ((KeyMapKey) object).keycode == keycode;
    }

    @Override
    public int hashCode() {
        return keycode;
    }
}
