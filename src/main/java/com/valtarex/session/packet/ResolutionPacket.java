/*
 * Outgoing packet with an 8-byte body holding width, then height, as 4-byte integers; both are 0
 * until setResolution is called.
 */
package com.valtarex.session.packet;

/** Body: [0..3] width, [4..7] height. */
public class ResolutionPacket extends SessionPacket {
    protected int width;
    protected int height;

    public ResolutionPacket() {
        super(0x0120);
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected int bodyLength() {
        return 8;
    }

    @Override
    protected void body(byte[] b) {
        putInt(b, 0, width);
        putInt(b, 4, height);
    }
}
