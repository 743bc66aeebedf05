/*
 * Outgoing packet with no body; its header alone, HEADER_LENGTH bytes, makes up its length.
 */
package com.valtarex.session.packet;

/** Asks the appliance for its device list. */
public class PingPacket extends SessionPacket {
    public PingPacket() {
        super(0x0200);
    }

    @Override
    protected int bodyLength() {
        return 0;
    }

    @Override
    protected void body(byte[] b) {
    }
}
