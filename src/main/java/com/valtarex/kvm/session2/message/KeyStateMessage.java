/*
 * A message with id 10 for one key's state. Until set, it describes key code 0 as up.
 */
package com.valtarex.kvm.session2.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class KeyStateMessage extends Message {
    protected boolean down;
    protected int keyCode;

    public KeyStateMessage() {
        super(10);
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    /**
     * The payload is 5 bytes: the down flag, then the key code as a 32-bit big-endian int.
     */
    protected void write(DataOutputStream out) throws IOException {
        out.writeBoolean(down);
        out.writeInt(keyCode);
    }
}
