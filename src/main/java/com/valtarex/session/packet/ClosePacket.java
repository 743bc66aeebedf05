/*
 * Outgoing packet with a 2-byte body holding the device id.
 */
package com.valtarex.session.packet;

/** Unmaps a remote device. Body: [0..1] device id. */
public class ClosePacket extends SessionPacket {
    protected int deviceId;

    public ClosePacket() {
        super(0x0230);
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Reports the device id as the packet's code instead of SessionPacket's -1.
     */
    @Override
    public int getCode() {
        return deviceId;
    }

    @Override
    protected int bodyLength() {
        return 2;
    }

    @Override
    protected void body(byte[] b) {
        putShort(b, 0, deviceId);
    }
}
