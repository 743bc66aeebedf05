/*
 * Outgoing packet that describes a file before its data is sent; callers set the fields, then the
 * packet is laid out as 17 fixed bytes plus the path bytes.
 */
package com.valtarex.session.packet;

/**
 * Announces an image file. Body: [0..3] type, [4] root type, [5..8] timeout, [9] read-only,
 * [10] splittable, [11..14] count of 512-byte blocks, [15..16] path length, [17..] path.
 */
public class FileHeaderPacket extends SessionPacket {
    protected int fileType;
    protected int rootType;
    protected int timeout;
    protected boolean readOnly;
    protected boolean splittable;
    protected int blockCount;
    /**
     * Starts empty so that a packet without setPath still encodes, with a path length of 0.
     */
    protected byte[] path = new byte[0];

    public FileHeaderPacket() {
        super(0x0400);
    }

    public void setType(int type) {
        this.fileType = type;
    }

    public void setRootType(int rootType) {
        this.rootType = rootType;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setSplittable(boolean splittable) {
        this.splittable = splittable;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public void setPath(String path) {
        // Encodes with the platform's default charset, so non-ASCII paths may differ in byte
        // length between machines.
        this.path = path.getBytes();
    }

    @Override
    protected int bodyLength() {
        // Example: the path "a.iso" is 5 bytes, so the body is 22.
        return 17 + path.length;
    }

    @Override
    protected void body(byte[] b) {
        putInt(b, 0, fileType);
        // rootType keeps only its low 8 bits.
        b[4] = (byte) rootType;
        putInt(b, 5, timeout);
        b[9] = (byte) (readOnly ? 1 : 0);
        b[10] = (byte) (splittable ? 1 : 0);
        putInt(b, 11, blockCount);
        putShort(b, 15, path.length);
        System.arraycopy(path, 0, b, 17, path.length);
    }
}
