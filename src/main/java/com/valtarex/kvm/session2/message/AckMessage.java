/*
 * An outgoing message with id 6 whose payload is the count as one 32-bit int.
 */
package com.valtarex.kvm.session2.message;

import java.io.DataOutputStream;
import java.io.IOException;

// Acknowledges count messages; pending from setCount until it is written.
public class AckMessage extends Message {
    protected int count;
    protected boolean pending;

    public AckMessage(int count) {
        super(6);
        this.count = count;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Changes the count without marking the ack pending; only setCount does that.
     */
    public void addCount(int count) {
        this.count += count;
    }

    public void setCount(int count) {
        this.count = count;
        pending = true;
    }

    protected void write(DataOutputStream out) throws IOException {
        out.writeInt(count);
        // Cleared whenever getBytes serializes the message, which MessageSender does just before
        // writing the frame.
        pending = false;
    }
}
