/*
 * Outgoing packet describing a disk's size and geometry; callers set each field, then body() lays
 * them out in 20 bytes. The shared first 12 bytes come from head(), which VideoPacket reuses after
 * choosing its own type through the protected constructor.
 */
package com.valtarex.session.packet;

/**
 * Maps a local disk to a remote device. Body: [0..1] device id, [2..5] sector size,
 * [6..9] sector count, [10] writable, [11] mask, [12..15] cylinders, [16..17] heads,
 * [18..19] sectors per track.
 */
public class DevicePacket extends SessionPacket {
    protected int deviceId;
    protected int sectorSize;
    protected int sectorCount;
    protected byte writable;
    protected int mask;
    protected int cylinders;
    protected int heads;
    protected int sectorsPerTrack;

    public DevicePacket() {
        this(0x0210);
    }

    protected DevicePacket(int type) {
        super(type);
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setSectorSize(int sectorSize) {
        this.sectorSize = sectorSize;
    }

    public void setSectorCount(int sectorCount) {
        this.sectorCount = sectorCount;
    }

    public void setWritable(byte writable) {
        this.writable = writable;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public void setCylinders(int cylinders) {
        this.cylinders = cylinders;
    }

    public void setHeads(int heads) {
        this.heads = heads;
    }

    public void setSectorsPerTrack(int sectorsPerTrack) {
        this.sectorsPerTrack = sectorsPerTrack;
    }

    /**
     * The device id doubles as the packet's code, overriding SessionPacket's -1.
     */
    @Override
    public int getCode() {
        return deviceId;
    }

    @Override
    protected int bodyLength() {
        return 20;
    }

    @Override
    protected void body(byte[] b) {
        head(b);
        putInt(b, 12, cylinders);
        // heads and sectorsPerTrack are written as 16 bits, so values above 65535 lose their high
        // bits.
        putShort(b, 16, heads);
        putShort(b, 18, sectorsPerTrack);
    }

    /** The first 12 bytes, shared with VideoPacket. */
    protected void head(byte[] b) {
        putShort(b, 0, deviceId);
        putInt(b, 2, sectorSize);
        putInt(b, 6, sectorCount);
        // mask is cut to its low 8 bits; writable is copied as given.
        b[10] = writable;
        b[11] = (byte) mask;
    }
}
