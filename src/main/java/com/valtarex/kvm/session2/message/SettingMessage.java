/*
 * A message with id 9. Its payload is one 32-bit int per number, so an array of three numbers
 * gives 12 bytes.
 */
package com.valtarex.kvm.session2.message;

import java.io.DataOutputStream;
import java.io.IOException;

// A setting: one number, or several (e.g. mask, scale, quality) as an array.
public class SettingMessage extends Message {
    protected Object value;

    public SettingMessage() {
        super(9);
    }

    public void setValue(Object value) {
        this.value = value;
    }

    protected void write(DataOutputStream out) throws IOException {
        // A value that is never set is null, which writeValue rejects.
        writeValue(out, value);
    }
}
