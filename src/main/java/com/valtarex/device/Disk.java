/*
 * Holds a local disk's identity, its mapping to a RemoteDevice and its transfer progress. Every
 * medium query is forwarded to owner.getSource(), so it needs an owner. The three-argument
 * constructor leaves owner null, and those getters then throw NullPointerException until a
 * subclass or caller sets it.
 */
package com.valtarex.device;

/**
 * A local drive or image. Its medium is reached through the owner's DeviceSource.
 */
public class Disk implements DeviceStatus {
    protected int id;
    protected int type;
    protected String name;
    protected DeviceManager owner;
    /**
     * One side of the mapping; RemoteDevice.localDevice is the other and is set separately.
     */
    protected RemoteDevice remoteDevice;
    /**
     * The byte count that status listeners read, for example as "bytes read" in the media example.
     */
    protected int transferred;
    protected String statusMessage;
    protected DiskLayout layout;

    public Disk(int id, int type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    public void setRemoteDevice(RemoteDevice remoteDevice) {
        this.remoteDevice = remoteDevice;
    }

    public long getSectorCount() {
        return owner.getSource().getBlockCount(this);
    }

    public int getSectorSize() {
        return owner.getSource().getBlockSize(this);
    }

    public boolean isReadOnly() {
        return owner.getSource().isWriteProtected(this);
    }

    public byte[] getMediaToken() {
        return owner.getSource().readToc(this);
    }

    public DiskLayout getLayout() {
        // Created on first request and reused afterwards.
        if (layout == null)
            layout = new DiskLayout(this);
        return layout;
    }

    public DeviceManager getOwner() {
        return owner;
    }

    public int getTransferred() {
        return transferred;
    }

    public void setTransferred(int transferred) {
        this.transferred = transferred;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /** Sectors of getSectorSize() per block of the medium. */
    public int getChunkSize() {
        // Always 1 here, so one sector per block.
        return 1;
    }

    /** The disk this one is a part of; null for a root device. */
    public Disk getParent() {
        // Always null here, so every plain Disk counts as a root device.
        return null;
    }

    /**
     * Returns the name.
     */
    public Object getInfo() {
        return name;
    }
}
