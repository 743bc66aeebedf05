/*
 * create maps a received type number to an empty packet to be filled, and handle then dispatches
 * the filled packet by its class to the Connection or the DeviceManager. Unknown types yield null.
 * serve answers sector requests from the local disk behind a mapped device, either sending the
 * read data in chunks or queueing one reply.
 */
package com.valtarex.session;

import com.valtarex.device.DeviceManager;
import com.valtarex.device.Disk;
import com.valtarex.device.RemoteDevice;
import com.valtarex.packet.DataPacket;
import com.valtarex.packet.ErrorResponse;
import com.valtarex.packet.Packet;
import com.valtarex.packet.StatePacket;
import com.valtarex.packet.StatsPacket;
import com.valtarex.session.packet.ImageListPacket;
import com.valtarex.session.packet.ImageResultPacket;
import com.valtarex.session.packet.ImageSpacePacket;
import com.valtarex.session.packet.RemoteDeviceList;

import java.io.IOException;

/**
 * Builds the appliance's messages from their type and acts on them.
 * <ul>
 * <li>0x8100 ErrorResponse: the login result, to the ConnectionListeners;</li>
 * <li>0x8200 RemoteDeviceList: the device list, to the DeviceManager;</li>
 * <li>0x0300 DataPacket: a sector request on a mapped device (code: device id, sequence: first
 * sector, flags: sector count). Without payload it asks for the sectors, which are sent back in
 * DataPackets of at most MAX_SECTORS_PER_PACKET sectors; with payload it writes them, answered by
 * a DataPacket without payload whose flags hold the sectors written. A failed request is answered
 * by a DataPacket without payload and flags 0;</li>
 * <li>0x8400 ImageListPacket: the image list, kept by the Connection, then onImageListUpdated;</li>
 * <li>0x8410 ImageSpacePacket: onUploadProgress(images still possible, total, free);</li>
 * <li>0x8420 and 0x8430 ImageResultPacket: onImageCreateResponse and onUploadComplete;</li>
 * <li>0x8240 StatePacket, 0x8300 StatsPacket: read and ignored.</li>
 * </ul>
 */
public class MessageFactory {
    public static final int MAX_SECTORS_PER_PACKET = 32;

    protected Connection connection;

    public MessageFactory(Connection connection) {
        this.connection = connection;
    }

    public Packet create(int type) {
        switch (type) {
        case 0x8100:
            return new ErrorResponse();
        case 0x8200:
            return new RemoteDeviceList();
        case 0x0300:
            return new DataPacket();
        case 0x8400:
            return new ImageListPacket();
        case 0x8410:
            return new ImageSpacePacket();
        case ImageResultPacket.CREATED:
        case ImageResultPacket.UPLOADED:
            // Both result types share one class; the type passed in tells handle which event to
            // fire.
            return new ImageResultPacket(type, 0, 0);
        case 0x8240:
            return new StatePacket();
        case 0x8300:
            return new StatsPacket();
        default:
            // Any other type gets null, so there is no packet to read it into.
            return null;
        }
    }

    public void handle(Packet p) throws IOException {
        // StatePacket and StatsPacket match no branch, so they are read and then ignored.
        if (p instanceof ErrorResponse) {
            connection.notifyStatus(((ErrorResponse) p).getErrorCode());
        } else if (p instanceof RemoteDeviceList) {
            connection.getDeviceManager().updateRemoteDevices(((RemoteDeviceList) p).getDevices());
        } else if (p instanceof ImageListPacket) {
            // The list and the maximum count are stored before listeners are told, so the
            // listeners see the new list.
            connection.pendingRequests = ((ImageListPacket) p).getImages();
            connection.maxCount = ((ImageListPacket) p).getMaxCount();
            connection.notifyImageListUpdated();
        } else if (p instanceof ImageSpacePacket) {
            ImageSpacePacket space = (ImageSpacePacket) p;
            connection.notifyProgress(space.getAvail(), space.getTotal(), space.getFree());
        } else if (p instanceof ImageResultPacket) {
            ImageResultPacket answer = (ImageResultPacket) p;
            // A CREATED answer goes to the create listeners, and the other result type to upload
            // completion.
            if (p.getType() == ImageResultPacket.CREATED)
                connection.notifyImageCreateResponse(answer.getIndex(), answer.getResult());
            else
                connection.notifyUploadComplete(answer.getIndex(), answer.getResult());
        } else if (p instanceof DataPacket) {
            serve((DataPacket) p);
        }
    }

    protected void serve(DataPacket request) throws IOException {
        DeviceManager dm = connection.getDeviceManager();
        // The request's code is the remote device id. An unknown id, or a device without a local
        // disk, gets the failure reply.
        RemoteDevice rd = dm.getRemoteDeviceById(request.getCode());
        Disk disk = (rd == null) ? null : rd.getLocalDevice();
        int count = request.getFlags();
        byte[] data = request.getPayload();
        // Starts at -1, so only a write that returns 0 counts as success.
        int done = -1;
        if (disk != null && data.length == 0) {
            // For a read request, 8 sectors of 512 bytes need a 4096-byte buffer.
            byte[] buf = new byte[count * disk.getSectorSize()];
            // Success needs the whole buffer filled. A zero count, a short read or an error falls
            // through to the failure reply.
            if (count > 0 && dm.getSource().readSectors(disk, request.getSequence(), count, buf) == buf.length) {
                // Replies in packets of at most 32 sectors, so 80 sectors need at least three
                // packets.
                connection.sendChunked(rd, disk, request.getSequence(), MAX_SECTORS_PER_PACKET, buf, buf.length, 0);
                return;
            }
        } else if (disk != null) {
            // For a write request, the source's return value decides the reply, with 0 meaning
            // success.
            done = dm.getSource().writeSectors(disk, data, request.getSequence(), count);
        }
        DataPacket answer = new DataPacket();
        answer.setCode(request.getCode());
        answer.setSequence(request.getSequence());
        // The full count on success, 0 otherwise. A good 8-sector write replies with flags 8; a
        // failed read replies with 0.
        answer.setFlags(done == 0 ? count : 0);
        // The reply carries none of the request's bytes.
        answer.setPayload(data, 0, 0);
        // Queued for sending rather than written here.
        connection.enqueue(answer);
    }
}
