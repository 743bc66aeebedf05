/*
 * Holds the appliance's free image slots and byte counts; each 64-bit count crosses the wire as
 * two 32-bit words, high word first.
 */
package com.valtarex.session.packet;

/**
 * The appliance's image space. Body: [0..3] images it can still take, [4..11] total bytes,
 * [12..19] free bytes.
 */
public class ImageSpacePacket extends SessionPacket {
    protected int avail;
    protected long total;
    protected long free;

    public ImageSpacePacket() {
        super(0x8410);
    }

    public ImageSpacePacket(int avail, long total, long free) {
        this();
        this.avail = avail;
        this.total = total;
        this.free = free;
    }

    public int getAvail() {
        return avail;
    }

    public long getTotal() {
        return total;
    }

    public long getFree() {
        return free;
    }

    @Override
    protected void decode(byte[] header, byte[] body, int totalLength) {
        parseHeader(header);
        avail = getInt(body, 0);
        // Masking each word with 0xffffffffL stops sign extension; example: words 0x00000001 and
        // 0x80000000 give 0x180000000, whereas an unmasked low word would set all the high bits.
        total = (getInt(body, 4) & 0xffffffffL) << 32 | (getInt(body, 8) & 0xffffffffL);
        free = (getInt(body, 12) & 0xffffffffL) << 32 | (getInt(body, 16) & 0xffffffffL);
    }

    @Override
    protected int bodyLength() {
        return 20;
    }

    @Override
    protected void body(byte[] b) {
        putInt(b, 0, avail);
        // The unsigned shift keeps the high word intact; the int casts keep the low 32 bits.
        putInt(b, 4, (int) (total >>> 32));
        putInt(b, 8, (int) total);
        putInt(b, 12, (int) (free >>> 32));
        putInt(b, 16, (int) free);
    }
}
