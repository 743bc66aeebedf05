/*
 * Gives every session packet its length and bytes from two hooks: bodyLength sizes the body and
 * body fills an array of that size. toBytes returns only the body, while getLength adds
 * HEADER_LENGTH for the whole message.
 */
package com.valtarex.session.packet;

import com.valtarex.packet.Packet;

/**
 * The base of the virtual-media session's packets: the body is written by body(byte[]).
 */
public abstract class SessionPacket extends Packet {
    /** The data carried after the fixed fields, if any. */
    protected byte[] payload = new byte[0];

    protected SessionPacket(int type) {
        super(type);
    }

    public void setPayload(byte[] data, int offset, int length) {
        // Copies the given range, so later changes to data do not reach the packet.
        payload = new byte[length];
        System.arraycopy(data, offset, payload, 0, length);
    }

    /** Length of the body. */
    protected abstract int bodyLength();

    protected abstract void body(byte[] b);

    @Override
    public int getLength() {
        return HEADER_LENGTH + bodyLength();
    }

    @Override
    public byte[] toBytes() {
        byte[] b = new byte[bodyLength()];
        body(b);
        return b;
    }

    @Override
    public int getCode() {
        return -1;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "";
    }
}
