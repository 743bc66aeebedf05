/*
 * Decodes and encodes the list of RemoteDevice entries, each with two variable-length strings.
 * decode rebuilds the list and walks the entries by their own length bytes, so one wrong length
 * shifts every entry after it; body writes the same layout that bodyLength sizes.
 */
package com.valtarex.session.packet;

import com.valtarex.device.RemoteDevice;

import java.util.ArrayList;

/**
 * The appliance's device list. Body: [0..1] count, then per device: [0..1] id, [2..3] type,
 * [4] status, [5] name length, name, description length (1 byte), description.
 */
public class RemoteDeviceList extends SessionPacket {
    protected ArrayList devices = new ArrayList();

    public RemoteDeviceList() {
        super(0x8200);
    }

    public ArrayList getDevices() {
        return devices;
    }

    @Override
    protected void decode(byte[] header, byte[] body, int totalLength) {
        parseHeader(header);
        devices = new ArrayList();
        int count = getShort(body, 0);
        int at = 2;
        for (int i = 0; i < count; i++) {
            String name = readString(body, at + 6, body[at + 5]);
            // Example: an entry at 2 with the name "cd" has its name at 8..9 and its description
            // length byte at 10.
            int descAt = at + 6 + (body[at + 5] & 0xff);
            String description = readString(body, descAt + 1, body[descAt]);
            devices.add(new RemoteDevice(getShort(body, at), getShort(body, at + 2), body[at + 4], name, description));
            // With a 1-byte description, the next entry starts at 12, matching bodyLength's 7
            // fixed bytes plus 2 plus 1.
            at = descAt + 1 + (body[descAt] & 0xff);
        }
    }

    @Override
    protected int bodyLength() {
        int length = 2;
        for (int i = 0; i < devices.size(); i++) {
            RemoteDevice rd = (RemoteDevice) devices.get(i);
            // Seven fixed bytes per device: id 2, type 2, status 1 and the two length bytes.
            length += 7 + rd.getName().getBytes().length + rd.getDescription().getBytes().length;
        }
        return length;
    }

    @Override
    protected void body(byte[] b) {
        putShort(b, 0, devices.size());
        int at = 2;
        for (int i = 0; i < devices.size(); i++) {
            RemoteDevice rd = (RemoteDevice) devices.get(i);
            byte[] name = rd.getName().getBytes();
            byte[] description = rd.getDescription().getBytes();
            putShort(b, at, rd.getId());
            putShort(b, at + 2, rd.getType());
            b[at + 4] = (byte) rd.getStatus();
            b[at + 5] = (byte) name.length;
            putString(b, at + 6, rd.getName());
            at += 6 + name.length;
            b[at] = (byte) description.length;
            putString(b, at + 1, rd.getDescription());
            at += 1 + description.length;
        }
    }
}
