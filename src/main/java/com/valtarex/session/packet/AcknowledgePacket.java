/*
 * Outgoing packet whose 4-byte body carries only the index set by setIndex; the index is 0 when
 * none is set.
 */
package com.valtarex.session.packet;

/** Selects an image of the appliance. Body: [0..3] the image index. */
public class AcknowledgePacket extends SessionPacket {
    protected int index;

    public AcknowledgePacket() {
        super(0x0420);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    protected int bodyLength() {
        return 4;
    }

    @Override
    protected void body(byte[] b) {
        putInt(b, 0, index);
    }
}
