/*
 * A message with id 12 whose payload is the rate as one 32-bit big-endian int.
 */
package com.valtarex.kvm.session2.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class RateMessage extends Message {
    protected int rate;

    public RateMessage(int rate) {
        super(12);
        this.rate = rate;
    }

    protected void write(DataOutputStream out) throws IOException {
        out.writeInt(rate);
    }
}
