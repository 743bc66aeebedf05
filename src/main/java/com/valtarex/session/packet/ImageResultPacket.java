/*
 * Carries the appliance's result for one image; the packet type (CREATED or UPLOADED) tells which
 * question it answers. decode reads the index and result from a 3-byte body, and body writes them
 * back in the same layout.
 */
package com.valtarex.session.packet;

/**
 * The appliance's answer about one image: to its creation (type 0x8420, result 0 created,
 * 1 failed, 2 name exists, 3 no space) or to the end of its upload (type 0x8430, result 0 stored).
 * Body: [0..1] image index, [2] result.
 */
public class ImageResultPacket extends SessionPacket {
    public static final int CREATED = 0x8420;
    public static final int UPLOADED = 0x8430;

    protected int index;
    protected int result;

    public ImageResultPacket(int type, int index, int result) {
        super(type);
        this.index = index;
        this.result = result;
    }

    public int getIndex() {
        return index;
    }

    public int getResult() {
        return result;
    }

    @Override
    protected void decode(byte[] header, byte[] body, int totalLength) {
        parseHeader(header);
        index = getShort(body, 0);
        // The result byte is read signed, so values above 127 come out negative.
        result = body[2];
    }

    @Override
    protected int bodyLength() {
        return 3;
    }

    @Override
    protected void body(byte[] b) {
        putShort(b, 0, index);
        b[2] = (byte) result;
    }
}
