/*
 * The base for outgoing messages. A subclass fixes its id in the constructor and overrides write
 * to produce the payload, which getBytes collects into a fresh byte array.
 */
package com.valtarex.kvm.session2.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// An outgoing message: its id and its payload (getBytes), framed by the MessageSender.
public class Message extends com.valtarex.keyboard.core.protocol.Message {

    protected Message(int id) {
        // messageId is a field inherited from the protocol Message base.
        messageId = id;
    }

    public byte[] getBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Writing to memory adds no I/O failure of its own, so an IOException here comes from
            // write itself, for example writeUTF on too long a string.
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * The default payload is empty.
     */
    protected void write(DataOutputStream out) throws IOException {
    }

    protected static void writeValue(DataOutputStream out, Object value) throws IOException {
        // A single value is wrapped as a one-element array. Each element is cast to Number and
        // written as an int, so {1, 2.7} writes 1 and 2, while a null or non-Number element
        // throws.
        Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] {value};
        for (int i = 0; i < values.length; i++) {
            out.writeInt(((Number) values[i]).intValue());
        }
    }
}
