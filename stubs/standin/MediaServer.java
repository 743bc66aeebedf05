/*
 * Stand-in for the appliance's virtual-media server. It listens on 127.0.0.1 on a given port and
 * speaks the framing of com.valtarex.packet.Packet: it takes the login (user and password given
 * to it), answers the device list, and on a mapping reads all sectors of the mapped device and
 * prints their size and CRC-32; asked to (option "write"), it then writes the first sector back
 * inverted. It accepts unmapping; a DisconnectPacket does not end the session. It keeps a list
 * of images (at most MAX_IMAGES, CAPACITY bytes in all): it creates one from a file header and
 * the blocks that follow, and selects and deletes them; after a login and after each change it
 * sends the image list and the free space.
 *
 *   java -cp target/classes standin.MediaServer PORT [USER PASSWORD] [write]
 */
package standin;

import com.valtarex.device.RemoteDevice;
import com.valtarex.packet.Packet;
import com.valtarex.session.PendingRequest;
import com.valtarex.session.packet.ImageListPacket;
import com.valtarex.session.packet.ImageResultPacket;
import com.valtarex.session.packet.ImageSpacePacket;
import com.valtarex.session.packet.RemoteDeviceList;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

public class MediaServer extends Thread {
    static final int SECTORS_PER_REQUEST = 64;
    static final int MAX_IMAGES = 4;
    static final long CAPACITY = 4 << 20;

    /** Every line the server prints, for a caller that waits on them. */
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    final ServerSocket server;
    final String user;
    final String password;
    final boolean writeBack;
    final List<RemoteDevice> devices = new ArrayList<RemoteDevice>();
    final List<PendingRequest> images = new ArrayList<PendingRequest>();
    int nextImage;

    public MediaServer(int port, String user, String password, boolean writeBack) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        this.user = user;
        this.password = password;
        this.writeBack = writeBack;
        devices.add(new RemoteDevice(1, 201, 0, "Floppy", "Removable disk"));
        devices.add(new RemoteDevice(2, 202, 0, "CD/DVD", "Optical drive"));
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        boolean write = args[args.length - 1].equals("write");
        int n = write ? args.length - 1 : args.length;
        MediaServer s = new MediaServer(Integer.parseInt(args[0]), n > 2 ? args[1] : "user", n > 2 ? args[2] : "pass", write);
        s.print("listening on 127.0.0.1:" + s.getPort());
        s.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    void print(String line) {
        System.out.println("[media server] " + line);
        lines.add(line);
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket s = server.accept();
                new Thread() {
                    public void run() {
                        try {
                            new Session(s).serve();
                        } catch (IOException e) {
                            print("session ended: " + e);
                        }
                    }
                }.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** A mapped device being read. */
    static class Mount {
        int id, sectorSize, sectorCount, next, wanted, requests, packets;
        boolean writable;
        byte[] data;
        int received;
    }

    class Session {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final Map<Integer, Mount> mounts = new HashMap<Integer, Mount>();
        String receiving;
        ByteArrayOutputStream received;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        void send(int type, byte[] body) throws IOException {
            byte[] frame = new byte[10 + body.length];
            Packet.putShort(frame, 0, type);
            Packet.putInt(frame, 2, frame.length);
            System.arraycopy(body, 0, frame, 10, body.length);
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
        }

        void sendData(int id, int lba, int count, byte[] payload) throws IOException {
            byte[] body = new byte[10 + payload.length];
            Packet.putShort(body, 0, id);
            Packet.putInt(body, 2, lba);
            Packet.putInt(body, 6, count);
            System.arraycopy(payload, 0, body, 10, payload.length);
            send(0x0300, body);
        }

        void serve() throws IOException {
            try {
                while (true) {
                    int type = in.readUnsignedShort();
                    byte[] body = new byte[in.readInt() - 10];
                    in.skipBytes(4);
                    in.readFully(body);
                    handle(type, body);
                }
            } finally {
                socket.close();
            }
        }

        void handle(int type, byte[] b) throws IOException {
            switch (type) {
            case 0x0100: // AuthRequest: [2] user length, [3..] user, [99..130] credential
                String name = Packet.readString(b, 3, b[2]);
                String credential = new String(b, 99, 32).replace("\0", "");
                int result = !name.equals(user) ? 1 : credential.endsWith(user + password) ? 0 : 4;
                print("login " + name + ": " + result);
                byte[] answer = new byte[101]; // as ErrorResponse decodes it: [2] code
                answer[2] = (byte) result;
                send(0x8100, answer);
                if (result == 0)
                    sendImages();
                break;
            case 0x0110:
                print("disconnect (session kept)");
                break;
            case 0x0200:
                RemoteDeviceList list = new RemoteDeviceList();
                list.getDevices().addAll(devices);
                print("device list: " + devices.size() + " devices");
                send(0x8200, list.toBytes());
                break;
            case 0x0210: // DevicePacket
            case 0x0220: // VideoPacket
                Mount m = new Mount();
                m.id = Packet.getShort(b, 0);
                m.sectorSize = Packet.getInt(b, 2);
                m.sectorCount = Packet.getInt(b, 6);
                m.writable = b[10] != 0;
                m.data = new byte[m.sectorSize * m.sectorCount];
                mounts.put(m.id, m);
                device(m.id).setStatus(1);
                print("mapped device " + m.id + ": " + m.sectorCount + " sectors of " + m.sectorSize + " bytes"
                        + (type == 0x0210 ? ", C/H/S " + Packet.getInt(b, 12) + "/" + Packet.getShort(b, 16) + "/" + Packet.getShort(b, 18)
                                : ", TOC " + Packet.getShort(b, 12) + " bytes")
                        + (m.writable ? ", writable" : ", read-only"));
                requestNext(m);
                break;
            case 0x0300: // DataPacket: [0..1] device, [2..5] first sector, [6..9] count, [10..] data
                data(mounts.get(Packet.getShort(b, 0)), Packet.getInt(b, 6), b);
                break;
            case 0x0230: // ClosePacket
                int id = Packet.getShort(b, 0);
                mounts.remove(id);
                device(id).setStatus(0);
                print("unmapped device " + id);
                break;
            case 0x0400: // FileHeaderPacket: [11..14] 512-byte blocks, [15..16] path length, [17..] path
                create(Packet.getInt(b, 11) * 512L, new String(b, 17, Packet.getShort(b, 15)));
                break;
            case 0x0410: // BlockPacket: [4..7] flags (1: last), [8..] data
                block((Packet.getInt(b, 4) & 1) != 0, b);
                break;
            case 0x0420: // AcknowledgePacket: select image [0..3]
                print((image(Packet.getInt(b, 0)) != null ? "selected image " : "no image ") + Packet.getInt(b, 0));
                break;
            case 0x0430: // CommandPacket: delete image [0..1]
                PendingRequest gone = image(Packet.getShort(b, 0));
                synchronized (images) {
                    images.remove(gone);
                }
                print((gone != null ? "deleted image " : "no image ") + Packet.getShort(b, 0));
                sendImages();
                break;
            default:
                print(String.format("message 0x%04x, %d bytes", type, b.length));
            }
        }

        PendingRequest image(int index) {
            synchronized (images) {
                for (PendingRequest p : images)
                    if (p.getIndex() == index)
                        return p;
            }
            return null;
        }

        long used() {
            long used = 0;
            synchronized (images) {
                for (PendingRequest p : images)
                    used += p.getSize();
            }
            return used;
        }

        void sendImages() throws IOException {
            ImageListPacket list = new ImageListPacket();
            synchronized (images) {
                list.getImages().addAll(images);
            }
            list.setMaxCount(MAX_IMAGES);
            send(0x8400, list.toBytes());
            send(0x8410, new ImageSpacePacket(MAX_IMAGES - list.getImages().size(), CAPACITY, CAPACITY - used()).toBytes());
        }

        void create(long size, String name) throws IOException {
            int result = 0;
            synchronized (images) {
                for (PendingRequest p : images)
                    if (p.getName().equals(name))
                        result = 2;
                if (result == 0 && (images.size() >= MAX_IMAGES || used() + size > CAPACITY))
                    result = 3;
            }
            receiving = result == 0 ? name : null;
            received = new ByteArrayOutputStream();
            print("create image " + name + " (" + size + " bytes): " + result);
            send(ImageResultPacket.CREATED, new ImageResultPacket(ImageResultPacket.CREATED, result == 0 ? nextImage : 0, result).toBytes());
        }

        void block(boolean last, byte[] b) throws IOException {
            if (receiving == null) {
                if (last)
                    send(ImageResultPacket.UPLOADED, new ImageResultPacket(ImageResultPacket.UPLOADED, 0, 1).toBytes());
                return;
            }
            received.write(b, 8, b.length - 8);
            if (!last)
                return;
            CRC32 crc = new CRC32();
            crc.update(received.toByteArray());
            PendingRequest image = new PendingRequest(nextImage++, received.size(), receiving);
            synchronized (images) {
                images.add(image);
            }
            receiving = null;
            print("image " + image.getIndex() + " " + image.getName() + " stored: " + image.getSize() + " bytes, crc32 "
                    + Long.toHexString(crc.getValue()));
            send(ImageResultPacket.UPLOADED, new ImageResultPacket(ImageResultPacket.UPLOADED, image.getIndex(), 0).toBytes());
            sendImages();
        }

        RemoteDevice device(int id) {
            for (RemoteDevice d : devices)
                if (d.getId() == id)
                    return d;
            throw new IllegalArgumentException("no device " + id);
        }

        void requestNext(Mount m) throws IOException {
            m.wanted = Math.min(SECTORS_PER_REQUEST, m.sectorCount - m.next);
            m.received = 0;
            m.requests++;
            sendData(m.id, m.next, m.wanted, new byte[0]);
        }

        void data(Mount m, int count, byte[] b) throws IOException {
            if (m == null)
                return;
            int length = b.length - 10;
            if (m.wanted == 0) { // the answer to a write
                print("wrote device " + m.id + ": " + count + " sectors");
                return;
            }
            if (length == 0) {
                print("read failed on device " + m.id + " at sector " + m.next);
                m.wanted = 0;
                return;
            }
            System.arraycopy(b, 10, m.data, (m.next + m.received) * m.sectorSize, length);
            m.received += count;
            m.packets++;
            if (m.received < m.wanted)
                return;
            m.next += m.wanted;
            if (m.next < m.sectorCount) {
                requestNext(m);
                return;
            }
            m.wanted = 0;
            CRC32 crc = new CRC32();
            crc.update(m.data);
            print("read device " + m.id + ": " + m.data.length + " bytes in " + m.requests + " requests, "
                    + m.packets + " packets, crc32 " + Long.toHexString(crc.getValue()));
            if (writeBack && m.writable) {
                byte[] sector = new byte[m.sectorSize];
                for (int i = 0; i < sector.length; i++)
                    sector[i] = (byte) ~m.data[i];
                sendData(m.id, 0, 1, sector);
            }
        }
    }
}
