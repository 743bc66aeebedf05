/*
 * Outgoing packet whose 2-byte body holds the short index given to setIndex; unlike
 * AcknowledgePacket, the index is only two bytes wide.
 */
package com.valtarex.session.packet;

/** Deletes an image of the appliance. Body: [0..1] the image index. */
public class CommandPacket extends SessionPacket {
    protected short index;

    public CommandPacket() {
        super(0x0430);
    }

    public void setIndex(short index) {
        this.index = index;
    }

    @Override
    protected int bodyLength() {
        return 2;
    }

    @Override
    protected void body(byte[] b) {
        putShort(b, 0, index);
    }
}
