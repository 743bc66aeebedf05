/*
 * Describes one device on the appliance side. Id, name and description are fixed at construction,
 * while type, status, status detail and the mapped local disk can change afterwards.
 */
package com.valtarex.device;

/**
 * A device of the appliance that a local disk can be mapped to.
 */
public class RemoteDevice {
    protected int id;
    protected int type;
    protected int status;
    protected String name;
    protected String description;
    protected String statusDetail;
    /**
     * Null until setLocalDevice is called; the other side of the link is Disk.remoteDevice.
     */
    protected Disk localDevice;

    public RemoteDevice(int id, int type, int status, String name, String description) {
        this.id = id;
        this.type = type;
        this.status = status;
        this.name = name;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Status is a plain int with no range checked here.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusDetail(String statusDetail) {
        this.statusDetail = statusDetail;
    }

    public Disk getLocalDevice() {
        return localDevice;
    }

    public void setLocalDevice(Disk localDevice) {
        this.localDevice = localDevice;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
