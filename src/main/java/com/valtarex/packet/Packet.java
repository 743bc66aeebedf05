/*
 * Subclasses supply the length, the body and the description. getBytes joins the header from
 * toFrame with the body from toBytes. read, decode and parseHeader fill a packet from received
 * data, and the static helpers read and write big-endian numbers and raw strings in byte arrays.
 */
package com.valtarex.packet;

/**
 * The base of every message between the client and the appliance.
 * A message is a 10-byte header (16-bit type, 32-bit total length, 4 zero bytes)
 * followed by the body of getLength() - 10 bytes. All numbers are big-endian.
 */
public abstract class Packet {
    public static final int HEADER_LENGTH = 10;

    protected int type;
    /**
     * Filled only by parseHeader; an outgoing header uses getLength instead.
     */
    protected int totalLength;

    protected Packet(int type) {
        this.type = type;
    }

    /** The total length: header and body. */
    public abstract int getLength();

    /** The body. */
    public abstract byte[] toBytes();

    public abstract int getCode();

    public abstract String getName();

    public abstract String getDescription();

    public int getType() {
        return type;
    }

    public byte[] toFrame() {
        // The last four bytes stay zero from array creation.
        byte[] header = new byte[HEADER_LENGTH];
        putShort(header, 0, type);
        // For example, type 0x0300 with length 522 gives 03 00 00 00 02 0A 00 00 00 00.
        putInt(header, 2, getLength());
        return header;
    }

    public byte[] getBytes() {
        byte[] frame = toFrame();
        byte[] body = toBytes();
        byte[] bytes = new byte[frame.length + body.length];
        System.arraycopy(frame, 0, bytes, 0, frame.length);
        System.arraycopy(body, 0, bytes, frame.length, body.length);
        return bytes;
    }

    /** Fills this packet from a received header and body. */
    public void read(byte[] header, byte[] body, int totalLength) {
        // Subclasses override decode to parse the body; the base parses only the header.
        decode(header, body, totalLength);
    }

    protected void decode(byte[] header, byte[] body, int totalLength) {
        parseHeader(header);
    }

    protected void parseHeader(byte[] header) {
        type = getShort(header, 0);
        totalLength = getInt(header, 2);
    }

    public static int getShort(byte[] b, int off) {
        // Unsigned, so 0xFF 0xFF gives 65535.
        return (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
    }

    public static int getInt(byte[] b, int off) {
        // A first byte of 0x80 or more gives a negative int.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    public static void putShort(byte[] b, int off, int value) {
        // Only the low 16 bits are kept, so 0x12345 writes 23 45.
        b[off] = (byte) (value >> 8);
        b[off + 1] = (byte) value;
    }

    public static void putInt(byte[] b, int off, int value) {
        b[off] = (byte) (value >> 24);
        b[off + 1] = (byte) (value >> 16);
        b[off + 2] = (byte) (value >> 8);
        b[off + 3] = (byte) value;
    }

    public static void putString(byte[] b, int off, String s) {
        // Uses the default charset, with no length prefix or terminator. If the target lacks room,
        // arraycopy throws.
        byte[] bytes = s.getBytes();
        System.arraycopy(bytes, 0, b, off, bytes.length);
    }

    public static String readString(byte[] b, int off, int length) {
        // Only the low 8 bits of length are used, so 300 reads 44 bytes, decoded with the default
        // charset.
        return new String(b, off, length & 0xff);
    }
}
