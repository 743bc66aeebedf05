/*
 * Runs AVSPComponent, the host-facing plug-in, against a KvmServer on a loopback socket and
 * against hand-made sessions. The live tests hand over a socket, wait for the four region frames
 * of the first image and compare the decoded pixels with VideoStreamEncoder's pattern. They then
 * send input and close, and check both the lines the server printed and the DecoderEvents
 * sequence. Other tests swap m_kvmSession for a recording SessionClient to see how bandwidth
 * becomes scale and quality. The last test makes the server hang up at once to see the failure
 * reported as session status.
 */
package com.valtarex.ibm.amm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.valtarex.ibm.amm.DecoderEvents.await;

import com.valtarex.kvm.client.VideoQuality;
import com.valtarex.session2.ReaderThread;
import com.valtarex.session2.SessionClient;
import standin.KvmServer;
import standin.VideoStreamEncoder;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class AVSPComponentTest {
    private final DecoderEvents listener = new DecoderEvents();
    private final List<String> events = listener.events;

    /**
     * Port 0 picks a free port; a backlog of 1 on the loopback address is enough for the single
     * local client.
     */
    private static ServerSocket loopback() throws Exception {
        return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    // The stand-in KVM server (64x48, one frame until the ack, the next after 10 s) with the given options, on server.
    private static void serve(ServerSocket server, ByteArrayOutputStream log, Map<String, String> options) {
        // Writes into the caller's map, so options the test set are kept and these two are added
        // or overwritten.
        options.put("size", "64x48");
        options.put("interval", "10000");
        // The server runs on its own thread and prints to log with autoflush, so the test thread
        // can connect and read the log as it grows.
        new Thread(new KvmServer(server, options, new PrintStream(log, true))::serve).start();
    }

    // The host's part: a plug-in whose listener records, handed a socket to the server.
    private AVSPComponent handOver(ServerSocket server) throws Exception {
        final AVSPComponent component = new AVSPComponent();
        component.addDecoderListener(listener);
        // The listener is added before the handover so the first LED, status and size events are
        // not missed; the token passed here is what the server logs as the user.
        component.IBM_handover_socketobj_to_vendor(new Socket("127.0.0.1", server.getLocalPort()), "token");
        return component;
    }

    @Test
    void liveSessionShowsTheServersFrameAndSendsKeysMouseAndClose() throws Exception {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (ServerSocket server = loopback()) {
            serve(server, log, new HashMap<String, String>());
            final AVSPComponent component = handOver(server);

            // frame 0 comes as four regions, each decoded at its x and y
            await(() -> listener.count("frame") == 4);
            // The session is read back from the component to reach the image it decoded into.
            final SessionClient session = (SessionClient) component.getKVMSession();
            assertArrayEquals(VideoStreamEncoder.pattern(0, 64, 48), (int[]) session.getImageTarget().getPixels());
            // After a whole frame, the update rectangle covers the full 64x48 image.
            assertEquals(new Rectangle(0, 0, 64, 48), component.triggerImageProducerUpdate());
            assertTrue(component.getImageProducer() != null);
            assertEquals(1, component.getLEDStatus());

            component.sendKeyPress(65);
            component.sendKeyRelease(65);
            // The press at 12,25 that follows the move to 10,20 reaches the server as relative
            // 2,5, so each position is sent as its change from the last one sent.
            component.sendMouseLocation(10, 20);
            component.sendButtonPress(12, 25, 0, true, false, false);
            component.close();
            // Waits for the close on the server's side before reading the log, since the server
            // writes its lines on its own thread.
            await(() -> log.toString().contains("connection closed"));
            final String received = log.toString();
            assertTrue(received.contains("login new=true user=token"), received);
            assertTrue(received.contains("enable true") && received.contains("resolution 1024x768")
                    && received.contains("clipboard"), received);
            assertTrue(received.contains("key down 65\nkey up 65\nmouse move relative 10,20"), received);
            assertTrue(received.contains("mouse press relative 2,5 modifiers=0 buttons=1 clicks=1\nclose\n"), received);
            // The order of callbacks over the whole session: LED 1 and status 0 at the start, the
            // size, one frame event per region, then LED 0 and status 2 on close.
            assertEquals("[led 1, status 0, size 64x48, frame, frame, frame, frame, led 0, status 2]", events.toString());
        }
    }

    @Test
    void unauthenticatedLoginGoesOnOverTheDataConnection() throws Exception {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final Map<String, String> options = new HashMap<String, String>();
        options.put("auth", "data");
        try (ServerSocket server = loopback()) {
            serve(server, log, options);
            // Counting before the handover gives a baseline to compare against instead of a fixed
            // number, since other ReaderThreads may still be alive.
            final long readers = readers();
            final AVSPComponent component = handOver(server);

            // state 0 authenticated and the frame come on the data connection, both connections are read
            await(() -> listener.count("frame") == 4 && readers() == readers + 2);
            final SessionClient session = (SessionClient) component.getKVMSession();
            assertArrayEquals(VideoStreamEncoder.pattern(0, 64, 48), (int[]) session.getImageTarget().getPixels());
            component.sendKeyPress(65);
            component.close();
            // Both readers must have ended after the close, bringing the count back to the
            // baseline.
            await(() -> log.toString().contains("connection closed") && readers() == readers);
            final String received = log.toString();
            // The session number the server printed at login must come back in the session id line
            // the client sent, together with client 1.
            final Matcher login = Pattern.compile("session=(\\d+)").matcher(received);
            assertTrue(login.find(), received);
            assertTrue(received.contains("session id " + login.group(1) + " client 1\n"), received);
            assertTrue(received.contains("key down 65\nclose\n"), received);
            assertEquals("[led 1, status 0, size 64x48, frame, frame, frame, frame, led 0, status 2]", events.toString());
        }
    }

    // The session readers that are running, one for each connection read.
    private static long readers() {
        // Takes a snapshot of all live threads and counts the ReaderThread ones; the result can
        // change between calls, which is why callers poll it with await.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ReaderThread && t.isAlive()).count();
    }

    @Test
    void bandwidthMapsToScaleAndQuality() throws Exception {
        final List<Integer> sent = new ArrayList<Integer>();
        final AVSPComponent component = new AVSPComponent();
        // A SessionClient with no connection whose setVideoQuality only records its three
        // arguments; it is assigned straight to the field, so no server is needed.
        component.m_kvmSession = new SessionClient(null) {
            public void setVideoQuality(int mask, Integer scale, Integer quality) {
                sent.add(mask);
                sent.add(scale);
                sent.add(quality);
            }
        };
        // Covers the boundaries: 50 is the first value here given full scale, 99 already gets the
        // highest quality, and a negative bandwidth is treated like 0.
        final float[] bandwidths = {0, 37.4f, 50, 99, 100, -5};
        for (float bandwidth : bandwidths) {
            component.ibmc_setVideoBandWidth(bandwidth);
        }
        final Integer reduced = VideoQuality.SCALE_REDUCED;
        final Integer full = VideoQuality.SCALE_FULL;
        assertEquals(java.util.Arrays.asList(
                3, reduced, VideoQuality.QUALITY_LOWEST,
                3, reduced, VideoQuality.QUALITY_LOW,
                3, full, VideoQuality.QUALITY_MEDIUM,
                3, full, VideoQuality.QUALITY_HIGHEST,
                3, full, VideoQuality.QUALITY_HIGHEST,
                3, reduced, VideoQuality.QUALITY_LOWEST), sent);
    }

    @Test
    void serverThatHangsUpIsReportedAsSessionStatus() throws Exception {
        try (ServerSocket server = loopback()) {
            final AVSPComponent component = new AVSPComponent();
            component.addDecoderListener(listener);
            final Socket socket = new Socket("127.0.0.1", server.getLocalPort());
            // Accepting and closing at once leaves the client's socket connected to a peer that
            // has already hung up.
            server.accept().close();
            // The handover runs on its own thread, so the wait below, not the call, limits how
            // long the test blocks.
            new Thread(() -> component.IBM_handover_socketobj_to_vendor(socket)).start();
            await(() -> events.toString().contains("status"));
            // Either status 2 or status 1 is accepted for the hang-up.
            assertTrue(events.contains("status 2") || events.contains("status 1"), events.toString());
            component.close();
        }
    }
}
