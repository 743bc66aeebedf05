/*
 * A message with id 3 whose payload is a single byte: 1 when enabled, 0 otherwise.
 */
package com.valtarex.kvm.session2.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class EnableMessage extends Message {
    protected boolean enabled;

    public EnableMessage(boolean enabled) {
        super(3);
        this.enabled = enabled;
    }

    protected void write(DataOutputStream out) throws IOException {
        out.writeBoolean(enabled);
    }
}
