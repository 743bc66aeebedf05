/*
 * Every operation takes the Disk it acts on, so one source serves all its disks, and setHandler
 * ties it to its DeviceManager. Disk's size, block-size, protection and token getters call
 * straight through to these methods via the owner.
 */
package com.valtarex.device;

import java.io.IOException;

/**
 * The local drives and images, and the sector access to them.
 */
public interface DeviceSource {
    void reset();

    Disk[] listDevices();

    /** Reads numSectors sectors from lbn into data; returns the bytes read, or -1. */
    int readSectors(Disk d, long lbn, int numSectors, byte[] data) throws IOException;

    /** Writes numSectors sectors of data at lbn; returns 0 on success. */
    int writeSectors(Disk d, byte[] data, long lbn, int numSectors) throws IOException;

    int getBlockSize(Disk d);

    long getBlockCount(Disk d);

    /**
     * Unlike the other calls, this may throw any Exception, not only IOException.
     */
    void stopUnit(Disk d) throws Exception;

    /** Releases the disk after it was unmapped. */
    int notifyDevice(Disk d);

    /** Detaches the disk's medium; true on success. */
    boolean detach(Disk d);

    byte[] readToc(Disk d);

    boolean isWriteProtected(Disk d);

    boolean isMediaPresent(Disk d);

    void setHandler(DeviceManager handler);
}
