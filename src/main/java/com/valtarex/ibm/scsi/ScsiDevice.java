/*
 * Wraps a drive library Device as a Disk, taking its type from block size and PnP id and its name
 * from BaseName, or FilePathName when BaseName is null. The one-argument-device constructor leaves
 * owner null, so the inherited medium getters need an owner set before use. The other accessors
 * read straight from the wrapped Device.
 */
package com.valtarex.ibm.scsi;

import VirtualDrive.Device;

import com.valtarex.device.DeviceManager;
import com.valtarex.device.Disk;

/**
 * A drive or image of the drive library. An image is a Device whose PnP id is its file path:
 * with 2048-byte blocks it is an optical image (type 105), otherwise a disk image (104).
 * Any other Device with 2048-byte blocks is an optical drive (101), else a disk drive (104).
 */
public class ScsiDevice extends Disk
{
    public static boolean singlePass;

    protected Device device;

    public ScsiDevice(Device device, int id)
    {
        this(id, typeOf(device), device.BaseName != null ? device.BaseName : device.FilePathName, device, null);
    }

    public ScsiDevice(int id, int type, String baseName, Device device, DeviceManager owner)
    {
        super(id, type, baseName);
        this.device = device;
        // The owner is set directly, since Disk's constructor does not take one.
        this.owner = owner;
    }

    static int typeOf(Device device)
    {
        // Traced: BlockSize 512 gives 104; 2048 with PnpId equal to FilePathName gives 105; 2048
        // with any other PnpId gives 101. PnpId must be non-null for 2048-byte devices.
        if (device.BlockSize != 2048)
            return 104;
        return device.PnpId.equals(device.FilePathName) ? 105 : 101;
    }

    public Device getDevice()
    {
        return device;
    }

    public String getFilePathName()
    {
        return device.FilePathName;
    }

    public String getPnpId()
    {
        return device.PnpId;
    }
}
