/*
 * Holds a session's output stream with its size and limit, the codec number set later, and a
 * closed flag. Setting the flag leaves the stream itself open.
 */
package com.valtarex.kvm.core.transport;

import com.valtarex.kvm.core.AbstractClient;

import java.io.DataOutputStream;

// The session's output with its buffering (size, limit) and the codec the server names.
public class OutputBuffer {
    protected AbstractClient client;
    protected DataOutputStream out;
    protected int size;
    protected int limit;
    protected int codec;
    protected boolean closed;

    /**
     * Leaves every field at its default: a null stream, zero size, zero limit and zero codec.
     * EmptyOutputBuffer is built through this constructor.
     */
    protected OutputBuffer() {
    }

    public OutputBuffer(AbstractClient client, DataOutputStream out, int size, int limit) {
        this.client = client;
        this.out = out;
        this.size = size;
        this.limit = limit;
    }

    public void setCodec(int codec) {
        this.codec = codec;
    }

    public void close() {
        closed = true;
    }
}
