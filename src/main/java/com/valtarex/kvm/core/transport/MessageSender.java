/*
 * Turns each outgoing Message into a frame and writes it to one shared DataOutputStream. Write
 * failures come back as unchecked exceptions, so callers that declare IOException unwrap them.
 */
package com.valtarex.kvm.core.transport;

import com.valtarex.kvm.core.AbstractClient;
import com.valtarex.kvm.session2.message.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

// Writes outgoing messages as frames: u16 id, s32 length, payload. The reader, the keep-alive
// thread and the host's input thread all send, so one frame is written at a time.
public class MessageSender {
    protected AbstractClient client;
    protected AbstractClient owner;
    protected DataOutputStream out;

    public MessageSender(AbstractClient client, AbstractClient owner, DataOutputStream out) {
        this.client = client;
        this.owner = owner;
        this.out = out;
    }

    /**
     * The payload is built by getBytes before any byte is written, so a serialization failure
     * leaves the stream untouched.
     */
    public synchronized void send(Message message) {
        byte[] payload = message.getBytes();
        try {
            out.writeShort(message.getMessageId());
            // The length is the payload's byte count, so an empty payload still sends a 6-byte
            // frame: the id, then a length of zero.
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            // Wrapped unchecked; ProtocolHandler.send unwraps it back into the IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Shares the monitor with send, so closing waits for any frame being written. A failure to
     * close is ignored.
     */
    public synchronized void close() {
        try {
            out.close();
        } catch (IOException e) {
        }
    }
}
