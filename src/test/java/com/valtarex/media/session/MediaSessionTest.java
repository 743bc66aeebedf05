/*
 * Drives MediaSession end to end, against a MediaServer on a local port or a bare ServerSocket.
 * open() writes a seeded random image, exposes it through PassThroughDriver, starts the session on
 * a socket and sends the login. Tests then map the image for the server to read, create, upload,
 * select and delete images, and check refusal codes, how login and create answers are mapped, a
 * reset connection and the upload timeout. Events records listener callbacks that tests await by
 * prefix, and printed() fetches the server's line with a given prefix through Events.
 */
package com.valtarex.media.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static com.valtarex.ibm.amm.DecoderEvents.await;

import VirtualDrive.Device;
import com.valtarex.device.DeviceManager;
import com.valtarex.device.Disk;
import com.valtarex.device.Events;
import com.valtarex.ibm.scsi.PassThroughDriver;
import com.valtarex.session.Connection;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.MediaServer;

class MediaSessionTest {
    @TempDir
    Path dir;
    /**
     * Every drive exposed in a test is kept here so end() can remove it from PassThroughCommand's
     * static list, which would otherwise carry it into the next test.
     */
    final List<Device> exposed = new ArrayList<Device>();
    final Events events = new Events();
    /**
     * 64 sectors of 512 bytes: the 32768 bytes that the read and upload assertions count.
     */
    final byte[] image = new byte[64 * 512];
    DeviceManager dm = new DeviceManager();
    MediaSession session;
    MediaServer server;

    @AfterEach
    void end() throws Exception {
        if (session != null)
            session.close();
        if (server != null)
            server.close();
        for (Device d : exposed)
            VirtualDrive.PassThroughCommand.Remove(d);
    }

    /** Exposes an image, opens a session on it to port and logs in. */
    void open(int port) throws Exception {
        // A fixed seed keeps the image, and so its CRC32, the same on every run; byte 0 is then
        // set to 0xEB.
        new Random(3).nextBytes(image);
        image[0] = (byte) 0xEB;
        Events.image(dir, "local.img", image, exposed);
        dm.setSource(new PassThroughDriver());
        dm.addListener(events);
        session = new MediaSession(dm);
        session.addListener(events);
        session.open();
        Socket s = new Socket("127.0.0.1", port);
        // runSession takes the socket's streams, and only then is the login sent through the
        // session's Connection, with the user and password that openOnStandIn gives the
        // MediaServer.
        session.runSession(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
        ((Connection) session.getConnection()).sendMessage("user", "pass", "", 0, 0, 0, false, new byte[0]);
    }

    void openOnStandIn() throws Exception {
        server = new MediaServer(0, "user", "pass", false);
        server.start();
        open(server.getPort());
        // The steps are awaited in order: the session comes up, login answers with code 0, and the
        // image list arrives, all before any test acts.
        assertEquals("session", events.await("session"));
        assertEquals("login 0", events.await("login"));
        assertEquals("images", events.await("images"));
    }

    String printed(String prefix) throws InterruptedException {
        return Events.printed(server, prefix);
    }

    @Test
    void sessionLogsInMapsAnImageForTheApplianceToReadAndUnmaps() throws Exception {
        openOnStandIn();
        assertEquals("remote + 1 2 -", events.await("remote"));
        assertEquals("disconnect (session kept)", printed("disconnect"));
        // The first local device is the image from open(). Mapping it to remote device 2 lets the
        // server read it whole, in one request of two packets, and the CRC32 must match the bytes
        // open() wrote.
        Disk disk = dm.getLocalDeviceAt(0);
        session.submitRequest(disk, dm.getRemoteDeviceById(2), true);
        assertEquals("read device 2: 32768 bytes in 1 requests, 2 packets, crc32 " + Events.crc(image), printed("read"));
        // sendCommand on the mapped remote device ends the mapping, which is reported as unmapped
        // local.img 2.
        session.sendCommand(dm.getRemoteDeviceById(2));
        assertEquals("unmapped local.img 2", events.await("unmapped"));
        session.flush();
        assertEquals("device list: 2 devices", printed("device list"));
        session.close();
        // Closing the session ends the server's input stream, and the server reports that as an
        // EOFException.
        assertEquals("session ended: java.io.EOFException", printed("session ended"));
    }

    @Test
    void imagesAreCreatedFromFilesUploadedFromDisksListedSelectedAndDeleted() throws Exception {
        openOnStandIn();
        assertEquals(0, session.getPendingCount());
        assertEquals(4, session.getMaxCount());
        byte[] file = new byte[40000];
        new Random(4).nextBytes(file);
        Path path = Files.write(dir.resolve("file.bin"), file);

        // createImageFromFile returns 0 when accepted. The created event then carries image id 0
        // and code 140, and space reports 3 and 4194304 less the 40000 bytes just stored.
        assertEquals(0, session.createImageFromFile("one.img", path.toString()));
        assertEquals("created 0 140", events.await("created"));
        assertEquals("image 0 one.img stored: 40000 bytes, crc32 " + Events.crc(file), printed("image 0"));
        assertEquals("space 3 " + (4194304 - 40000), events.await("space"));
        assertEquals("[0 one.img 40000]", session.getImageList().toString());

        session.uploadImage("two.img", dm.getLocalDeviceAt(0));
        assertEquals("created 1 140", events.await("created"));
        // The 32768-byte image goes up in two steps of 16384 bytes before uploaded 1 is reported.
        assertEquals("progress 1 16384/32768", events.await("progress"));
        assertEquals("progress 1 32768/32768", events.await("progress"));
        assertEquals("uploaded 1", events.await("uploaded"));
        assertEquals("image 1 two.img stored: 32768 bytes, crc32 " + Events.crc(image), printed("image 1"));
        assertEquals("images", events.await("images"));
        assertEquals(2, session.getPendingCount());

        session.selectImage(1);
        assertEquals("selected image 1", printed("selected"));
        // Deleting image 0 after selecting image 1 leaves two.img alone in the list.
        session.deleteImage(0);
        assertEquals("deleted image 0", printed("deleted"));
        assertEquals("images", events.await("images"));
        assertEquals("[1 two.img 32768]", session.getImageList().toString());
    }

    @Test
    void createRefusesDirectoriesMissingAndUnreadableFiles() throws Exception {
        MediaSession s = new MediaSession(dm);
        // Refused sources return their own codes: 122 for a directory, 123 for a path that does
        // not exist, and 124 for a file that cannot be read.
        assertEquals(122, s.createImageFromFile("x", dir.toString()));
        assertEquals(123, s.createImageFromFile("x", dir.resolve("none").toString()));
        Path locked = Files.write(dir.resolve("locked"), new byte[1]);
        // Skipped where setReadable(false) fails or the file can still be read, as when file
        // permissions are not enforced for the user running the tests.
        assumeFalse(!locked.toFile().setReadable(false) || locked.toFile().canRead(), "files stay readable here");
        assertEquals(124, s.createImageFromFile("x", locked.toString()));
    }

    @Test
    void loginAndCreateAnswersAreMapped() {
        MediaSession s = new MediaSession(dm);
        s.addListener(events);
        s.open();
        MediaSessionListener l = new MediaSessionListener(s);
        StringBuilder got = new StringBuilder();
        // Each answer is judged by the latest event with its prefix, so earlier events don't
        // count. Login codes 0, 3, 9, 4, 17, 10 become 0, 1, 1, 2, 2, 1, and create results 0 to 4
        // become 140, 141, 142, 144, 141 for image 7.
        for (int code : new int[] { 0, 3, 9, 4, 17, 10 }) {
            l.onLoginResponse(code);
            got.append(events.heard.stream().filter(e -> e.startsWith("login")).reduce((a, b) -> b).get()).append(',');
        }
        for (int result : new int[] { 0, 1, 2, 3, 4 }) {
            l.onImageCreateResponse(null, 7, result);
            got.append(events.heard.stream().filter(e -> e.startsWith("created")).reduce((a, b) -> b).get()).append(',');
        }
        assertEquals("login 0,login 1,login 1,login 2,login 2,login 1,"
                + "created 7 140,created 7 141,created 7 142,created 7 144,created 7 141,", got.toString());
    }

    @Test
    void aResetConnectionIsShownThenClosedAnOrderlyEndOnlyClosed() throws Exception {
        dm.setSource(new PassThroughDriver());
        try (ServerSocket appliance = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The first pass closes the appliance's socket normally. The second turns SO_LINGER on
            // with a zero timeout, which makes close() send a TCP reset instead of an orderly end.
            for (boolean reset : new boolean[] { false, true }) {
                session = new MediaSession(dm);
                session.open();
                Socket s = new Socket("127.0.0.1", appliance.getLocalPort());
                session.runSession(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
                Connection connection = (Connection) session.getConnection();
                Socket peer = appliance.accept();
                peer.setSoLinger(reset, 0);
                peer.close();
                // After a reset an error dialog shows while the connection stays open, and the
                // connection closes only once the dialog is disposed on the event dispatch thread.
                // The orderly pass closes with no dialog at all.
                if (reset) {
                    await(() -> messageBox() != null);
                    assertFalse(connection.isClosed());
                    SwingUtilities.invokeAndWait(messageBox()::dispose);
                }
                await(connection::isClosed);
                assertEquals(null, messageBox());
            }
        }
    }

    /** The error message box that is showing, if one is. */
    static Window messageBox() {
        // Window.getWindows can still hold disposed windows, so only a JDialog that is showing
        // counts.
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
    }

    @Test
    void uploadWithoutAnAnswerEndsAtTheTimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            open(silent.getLocalPort());
            Socket peer = silent.accept();
            // Set after the peer is accepted and before the upload, so the upload waits 300 ms for
            // an answer that never comes. The 250 to 5000 ms range allows for timer slack and slow
            // machines.
            session.timeoutMillis = 300;
            long start = System.nanoTime();
            session.uploadImage("late.img", dm.getLocalDeviceAt(0));
            assertEquals("error 143", events.await("error"));
            long ms = (System.nanoTime() - start) / 1000000;
            assertTrue(ms >= 250 && ms < 5000, ms + " ms");
            // A timed-out upload reports error 143 and reports neither progress nor uploaded.
            assertFalse(events.heard.stream().anyMatch(e -> e.startsWith("uploaded") || e.startsWith("progress")));
            peer.close();
        }
    }
}
