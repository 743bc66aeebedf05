/*
 * Each callback gets the DeviceManager whose devices changed. Additions and removals arrive as
 * arrays, and a remote list change reports both at once.
 */
package com.valtarex.device;

/**
 * Hears changes of the local and remote devices of a DeviceManager.
 */
public interface DeviceListener {
    void deviceUnmapped(DeviceManager manager, Disk localDevice, RemoteDevice remoteDevice);

    void deviceStatusUpdated(DeviceManager manager, DeviceStatus device);

    void deviceMapped(DeviceManager manager, RemoteDevice remoteDevice);

    void localDeviceAdded(DeviceManager manager, Disk[] added);

    void localDeviceRemoved(DeviceManager manager, Disk[] removed);

    void remoteDeviceListChanged(DeviceManager manager, RemoteDevice[] added, RemoteDevice[] removed);
}
