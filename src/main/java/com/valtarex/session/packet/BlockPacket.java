/*
 * Outgoing packet carrying one chunk of file data: channel and flags are fixed fields, and the
 * chunk is the payload given to setPayload.
 */
package com.valtarex.session.packet;

/** A block of an image file. Body: [0..3] channel, [4..7] flags, [8..] data. */
public class BlockPacket extends SessionPacket {
    protected int channel;
    protected int flags;

    public BlockPacket() {
        super(0x0410);
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    protected int bodyLength() {
        // Example: a 512-byte payload gives a 520-byte body.
        return 8 + payload.length;
    }

    @Override
    protected void body(byte[] b) {
        putInt(b, 0, channel);
        putInt(b, 4, flags);
        System.arraycopy(payload, 0, b, 8, payload.length);
    }
}
