/*
 * Parses a message from its id and payload. read(int, byte[]) records both, then passes a stream
 * over the payload to read(DataInputStream), which subclasses override to pull their fields in
 * order; the base form reads nothing. A payload too short for the fields ends in EOFException, and
 * any bytes left over are ignored.
 */
package com.valtarex.keyboard.core.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// A message of the session protocol. On the wire: u16 id, s32 length, payload; the payload
// holds the message's fields in the order of its getters (int 4 bytes, boolean 1, String UTF,
// byte[] the rest of the payload).
public class Message {
    protected int messageId;
    protected int messageLength;

    public int getMessageId() {
        return messageId;
    }

    public String getMessageName() {
        return getClass().getName();
    }

    public int getMessageLength() {
        return messageLength;
    }

    public void read(int id, byte[] payload) throws IOException {
        messageId = id;
        // Counts the payload only, not the id and length that precede it on the wire.
        messageLength = payload.length;
        read(new DataInputStream(new ByteArrayInputStream(payload)));
    }

    protected void read(DataInputStream in) throws IOException {
    }

    protected static byte[] rest(DataInputStream in) throws IOException {
        // Exact only over a ByteArrayInputStream, as read(int, byte[]) supplies: it takes every
        // remaining byte, or an empty array at the end.
        byte[] data = new byte[in.available()];
        in.readFully(data);
        return data;
    }
}
