package com.valtarex.session.packet;

/** Tells the appliance that the client is done with the login phase. */
public class DisconnectPacket extends SessionPacket {
    public DisconnectPacket() {
        super(0x0110);
    }

    @Override
    protected int bodyLength() {
        return 0;
    }

    @Override
    protected void body(byte[] b) {
    }
}
