/*
 * Builds small recording files in a temporary directory and plays them through AVSPComponent or a
 * SessionClient. recording writes a text header, one fixed record, then one record per region
 * encoded by VideoStreamEncoder, so tests control exactly which pixels the file carries. The
 * session field swaps in a ProtocolHandler that records the protocol number read from the header.
 * The tests check that decoding waits for play, that a file without a header still plays, and that
 * a header that is too long is refused.
 */
package com.valtarex.ibm.amm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.kvm.session2.message.ProtocolHandler;
import com.valtarex.session2.SessionClient;
import standin.VideoStreamEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaybackTest {
    @TempDir
    File dir;

    /**
     * Filled by the session's handler; it stays empty when no header gives a number.
     */
    private final List<Integer> protocols = new ArrayList<Integer>();

    // A session that tells which protocol number its recording's header gave.
    private final SessionClient session = new SessionClient(null) {
        {
            // Set in an instance initializer so the handler is in place before any file is opened.
            protocolHandler = new ProtocolHandler(this) {
                public void setProtocol(int protocol) {
                    protocols.add(protocol);
                }
            };
        }
    };

    private File recording(String header, int... regions) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeBytes keeps only the low byte of each char, which is enough for these ASCII
        // headers; an empty header writes nothing.
        out.writeBytes(header);
        // A fixed record: tag 0x8201, length 8, then the two ints 2 and 34.
        out.writeShort(0x8201);
        out.writeInt(8);
        out.writeInt(2);
        out.writeInt(34);
        // Each triple is a pattern number, x and y; the region is always 32x24 out of 64x48, and
        // it is written as tag 0x8401 with a length of 8 for the two coordinates plus the data.
        for (int i = 0; i < regions.length; i += 3) {
            byte[] data = VideoStreamEncoder.region(regions[i], 64, 48, regions[i + 1], regions[i + 2], 32, 24);
            out.writeShort(0x8401);
            out.writeInt(8 + data.length);
            out.writeInt(regions[i + 1]);
            out.writeInt(regions[i + 2]);
            out.write(data);
        }
        // Every call writes the same file name, replacing the previous recording in this test's
        // directory.
        File file = new File(dir, "session.dvc");
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    @Test
    void playFileDecodesTheRecordedRegionsIntoTheImage() throws Exception {
        final DecoderEvents listener = new DecoderEvents();
        final List<String> events = listener.events;
        AVSPComponent component = new AVSPComponent();
        component.addDecoderListener(listener);
        // Four regions of pattern 0 cover the four quadrants, then pattern 1 repaints the quadrant
        // at 32,24, so the five regions give five frame events.
        component.playFile(recording("DVCrecord 2 64x48:END", 0, 0, 0, 0, 32, 0, 0, 0, 24, 0, 32, 24, 1, 32, 24));
        DecoderEvents.await(() -> events.contains("status 2"));
        assertEquals("[led 1, status 0, size 64x48, frame, frame, frame, frame, frame, led 0, status 2]", events.toString());
        int[] expected = VideoStreamEncoder.pattern(0, 64, 48);
        int[] later = VideoStreamEncoder.pattern(1, 64, 48);
        // The expected image is pattern 0 with rows 24 to 47, columns 32 to 63, taken from pattern
        // 1, matching the last region.
        for (int y = 24; y < 48; y++) {
            System.arraycopy(later, y * 64 + 32, expected, y * 64 + 32, 32);
        }
        SessionClient played = (SessionClient) component.getKVMSession();
        assertArrayEquals(expected, (int[]) played.getImageTarget().getPixels());
        component.close();
    }

    @Test
    void headerGivesTheProtocolAndPlayGatesTheReading() throws Exception {
        // The text of this header yields protocol 42 through setProtocol.
        session.connectFromFile(recording("DVCabcdefg42 rest:END", 0, 0, 0));
        assertEquals("[42]", protocols.toString());
        // Started but not played, the decoder must still leave the image width at 0 after 100 ms;
        // only play lets reading go on.
        session.getDecoder().start();
        Thread.sleep(100);
        assertEquals(0, session.getImageTarget().getWidth());
        session.getDecoder().play();
        // Polls for up to about 5 s for the first region to set the width to 64.
        for (int i = 0; i < 200 && session.getImageTarget().getWidth() == 0; i++) {
            Thread.sleep(25);
        }
        assertEquals(64, session.getImageTarget().getWidth());
        session.close();
    }

    @Test
    void fileWithoutHeaderPlaysFromItsFirstByteAndLongHeaderIsRefused() throws Exception {
        // With no header at all, no protocol is reported, yet the records from the first byte
        // still decode.
        session.connectFromFile(recording("", 0, 0, 0));
        assertTrue(protocols.isEmpty());
        session.getDecoder().start();
        session.getDecoder().play();
        for (int i = 0; i < 200 && session.getImageTarget().getWidth() == 0; i++) {
            Thread.sleep(25);
        }
        assertEquals(64, session.getImageTarget().getWidth());
        session.close();

        // A header of 1100 characters between DVC and :END must make connectFromFile throw
        // IOException and leave the decoder not running.
        char[] text = new char[1100];
        java.util.Arrays.fill(text, 'x');
        SessionClient other = new SessionClient(null);
        assertThrows(java.io.IOException.class, () -> other.connectFromFile(recording("DVC" + new String(text) + ":END")));
        assertFalse(other.getDecoder().isRunning());
    }
}
