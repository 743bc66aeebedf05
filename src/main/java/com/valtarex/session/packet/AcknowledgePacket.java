package com.valtarex.session.packet;

/** Selects an image of the appliance. Body: [0..3] the image index (carried as "timeout"). */
public class AcknowledgePacket extends SessionPacket {
    protected int timeout;

    public AcknowledgePacket() {
        super(0x0420);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    protected int bodyLength() {
        return 4;
    }

    @Override
    protected void body(byte[] b) {
        putInt(b, 0, timeout);
    }
}
