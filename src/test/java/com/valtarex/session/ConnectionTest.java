/*
 * Tests Connection directly, without MediaSession. connect() wires a DeviceManager and a
 * Connection to each other in both directions, then starts the connection on a socket's streams.
 * One test runs a whole session against a MediaServer with a floppy-style image and a disc image.
 * The other plays the appliance by hand on a ServerSocket to check the frame layout: every frame
 * starts with a 10-byte header holding a 2-byte type and a 4-byte total length.
 */
package com.valtarex.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import VirtualDrive.Device;
import VirtualDrive.PassThroughCommand;
import com.valtarex.device.DeviceManager;
import com.valtarex.device.Disk;
import com.valtarex.device.Events;
import com.valtarex.ibm.scsi.PassThroughDriver;
import com.valtarex.packet.ErrorResponse;
import com.valtarex.packet.Packet;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.MediaServer;

class ConnectionTest {
    @TempDir
    Path dir;
    final List<Device> exposed = new ArrayList<Device>();
    final Events events = new Events();
    DeviceManager dm;
    Connection connection;
    MediaServer server;

    @AfterEach
    void end() throws Exception {
        // Skips a connection that is already closed, as the first test closes its own.
        if (connection != null && !connection.isClosed())
            connection.close();
        if (server != null)
            server.close();
        for (Device d : exposed)
            PassThroughCommand.Remove(d);
    }

    Path image(String name, byte[] data) throws Exception {
        return Events.image(dir, name, data, exposed);
    }

    void connect(int port) throws Exception {
        dm = new DeviceManager();
        dm.setSource(new PassThroughDriver());
        dm.addListener(events);
        connection = new Connection();
        connection.setDeviceManager(dm);
        dm.setSession(connection);
        connection.addListener(events);
        Socket s = new Socket("127.0.0.1", port);
        connection.setStreams(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
        connection.start();
    }

    String printed(String prefix) throws InterruptedException {
        return Events.printed(server, prefix);
    }

    @Test
    void logsInMapsTwoImagesServesTheirSectorsAndUnmaps() throws Exception {
        byte[] floppy = new byte[128 * 512];
        new Random(1).nextBytes(floppy);
        floppy[0] = (byte) 0xEB;
        // Bytes 24 and 26 hold little-endian 16 and 2, which come back as the 16 sectors per track
        // and 2 heads in the expected C/H/S 4/2/16; 128 sectors / (2 × 16) gives the 4 cylinders.
        floppy[23] = 0;
        floppy[24] = 16;
        floppy[25] = 0;
        floppy[26] = 2;
        floppy[27] = 0;
        // 16 blocks of 2048 bytes, matching the 2048-byte sectors the server reports for the .iso
        // image.
        byte[] disc = new byte[16 * 2048];
        new Random(2).nextBytes(disc);
        Path floppyFile = image("floppy.img", floppy);
        image("disc.iso", disc);
        server = new MediaServer(0, "user", "pass", true);
        server.start();
        connect(server.getPort());

        connection.sendMessage("user", "pass", "", 0, 0, 0, false, new byte[0]);
        assertEquals("login 0", events.await("login"));
        connection.sendPing();
        assertEquals("remote + 1 2 -", events.await("remote"));

        Disk a = dm.getLocalDeviceAt(0), b = dm.getLocalDeviceAt(1);
        // true maps the floppy writable, which the server's one-sector write needs; the disc below
        // is mapped with false and reported read-only.
        connection.sendRequest(a, dm.getRemoteDeviceById(1), true);
        assertEquals("mapped floppy.img 1", events.await("mapped"));
        assertEquals("mapped device 1: 128 sectors of 512 bytes, C/H/S 4/2/16, writable", printed("mapped"));
        // 64 sectors per request, at most 32 per DataPacket
        assertEquals("read device 1: 65536 bytes in 2 requests, 4 packets, crc32 " + Events.crc(floppy), printed("read"));
        // After its reads the server writes one sector back, and byte 511 of the file becomes the
        // complement of the original byte, which shows the write reached the file.
        assertEquals("status 32768", events.await("status"));
        assertEquals("wrote device 1: 1 sectors", printed("wrote"));
        assertEquals((byte) ~floppy[511], Files.readAllBytes(floppyFile)[511]);

        connection.sendRequest(b, dm.getRemoteDeviceById(2), false);
        assertEquals("mapped device 2: 16 sectors of 2048 bytes, TOC 0 bytes, read-only", printed("mapped"));
        assertEquals("read device 2: 32768 bytes in 1 requests, 1 packets, crc32 " + Events.crc(disc), printed("read"));
        // The disc, already mapped to device 2, cannot also be mapped to device 1.
        assertThrows(RuntimeException.class, () -> connection.sendRequest(b, dm.getRemoteDeviceById(1), false));

        connection.sendClose(dm.getRemoteDeviceById(1));
        assertEquals("unmapped floppy.img 1", events.await("unmapped"));
        assertEquals("unmapped device 1", printed("unmapped"));
        connection.close();
        // The server's end line is checked only for EOF, the cause of its stream ending once the
        // connection closes.
        assertTrue(printed("session ended").contains("EOF"));
    }

    /**
     * Reads one frame. Bytes 2 to 5 of the 10-byte header give the total length, header included,
     * so the body is that length less 10.
     */
    static byte[] readFrame(InputStream in) throws Exception {
        DataInputStream d = new DataInputStream(in);
        byte[] header = new byte[10];
        d.readFully(header);
        byte[] frame = new byte[Packet.getInt(header, 2)];
        System.arraycopy(header, 0, frame, 0, 10);
        d.readFully(frame, 10, frame.length - 10);
        return frame;
    }

    @Test
    void framesCarryTypeAndTotalLengthBothWays() throws Exception {
        try (ServerSocket appliance = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            connect(appliance.getLocalPort());
            Socket peer = appliance.accept();
            connection.sendMessage("bob", "pw", "", 2, 0, 0, false, new byte[0]);
            byte[] login = readFrame(peer.getInputStream());
            // The login frame has type 0x0100, is 153 bytes in all, and carries the user name
            // behind a length byte at offset 12.
            assertEquals(0x0100, Packet.getShort(login, 0));
            assertEquals(153, login.length);
            assertEquals("bob", new String(login, 13, login[12]));
            assertEquals(2, login[149]); // the platform, kept when the challenge is set

            // A 111-byte login answer: type 0x8100, which is the login type with the top bit set,
            // total length 111, and result 9 at byte 12.
            byte[] answer = new byte[111];
            Packet.putShort(answer, 0, 0x8100);
            Packet.putInt(answer, 2, 111);
            answer[12] = 9; // the result, body byte 2
            byte[] list = { (byte) 0x82, 0, 0, 0, 0, 29, 0, 0, 0, 0, 0, 1, 0, 7, 0, (byte) 201, 1, 3, 'K', 'e', 'y', 6,
                    'U', 'S', 'B', ' ', 'k', 'y' };
            list[5] = (byte) list.length;
            peer.getOutputStream().write(answer);
            peer.getOutputStream().write(list);
            assertEquals("login 9", events.await("login"));
            assertEquals("remote + 7 -", events.await("remote"));
            assertEquals("Key USB ky 201 1", dm.getRemoteDeviceById(7).getName() + " "
                    + dm.getRemoteDeviceById(7).getDescription() + " " + dm.getRemoteDeviceById(7).getType() + " "
                    + dm.getRemoteDeviceById(7).getStatus());

            image("seven.img", new byte[4 * 512]);
            // A preemptive 5-second limit turns a blocked send into a failure rather than a hung
            // test.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> connection.sendChunked(dm.getRemoteDeviceById(7),
                    dm.getLocalDeviceAt(0), 3, 32, new byte[700], 700, 0));
            byte[] data = readFrame(peer.getInputStream());
            assertEquals(20 + 700, data.length); // 700 bytes: 2 sectors, the second short
            assertEquals(2, Packet.getInt(data, 16));
            peer.close();
        }

        ErrorResponse refusal = new ErrorResponse();
        // The body holds bad behind a length byte of 3, and toBytes() gives the text back at
        // offset 3.
        refusal.read(new byte[10], new byte[] { 0, 0, 4, 1, 3, 'b', 'a', 'd' }, 18);
        assertEquals("bad", new String(refusal.toBytes(), 3, 3));
    }
}
