/*
 * Feeds hand-built update buffers to DecoderCore and reads the decoded pixels back from its
 * VideoBuffer, one test per colour mode chosen with setMode. The core and buffer are fields, so
 * within one test a second decode writes over the first frame's pixels, which the skip test relies
 * on; each test gets a new pair.
 */
package com.valtarex.image.decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class DecoderCoreTest {
    /**
     * The opaque ARGB red and green values the fifteen-bit mode is expected to produce.
     */
    private static final int R = 0xFFF80000;
    private static final int G = 0xFF00F800;

    private final VideoBuffer buffer = new VideoBuffer();
    private final DecoderCore core = new DecoderCore(buffer);

    /** Decodes one update buffer (header for w x h, then the payload) and returns the first n pixels. */
    private int[] decode(int w, int h, int n, int... payload) throws Exception {
        // A 12-byte header comes before the payload; only the low byte of the width, at index 1,
        // and of the height, at index 3, is set, so sizes above 255 cannot be built here and all
        // other header bytes stay 0.
        final byte[] data = new byte[12 + payload.length];
        data[1] = (byte) w;
        data[3] = (byte) h;
        for (int i = 0; i < payload.length; i++) {
            data[12 + i] = (byte) payload[i];
        }
        // decode takes the buffer and process renders it; the pixels are then read in order from
        // index 0.
        core.decode(data, 0, data.length);
        core.process();
        final int[] pixels = new int[n];
        for (int i = 0; i < n; i++) {
            pixels[i] = buffer.getPixel(i);
        }
        return pixels;
    }

    @Test
    void fifteenBitModeDecodesLiteralsFillsRowCopiesAndTwoColourBlocks() throws Exception {
        core.setMode(2);
        // The two cases share their first five bytes and differ only in the last: with 0x44 the
        // second row repeats the first, and with 0x65 it becomes G R G R.
        assertArrayEquals(new int[] {R, R, R, G, R, R, R, G}, decode(4, 2, 8, 0xFC, 0x00, 0x22, 0x83, 0xE0, 0x44));
        assertArrayEquals(new int[] {R, R, R, G, G, R, G, R}, decode(4, 2, 8, 0xFC, 0x00, 0x22, 0x83, 0xE0, 0x65));
        // On a 4x4 frame the payload covers 13 pixels of alternating R and G, and the last three
        // keep the buffer's initial 0.
        assertArrayEquals(new int[] {R, G, R, G, R, G, R, G, R, G, R, G, R, 0, 0, 0},
                decode(4, 4, 16, 0xFC, 0x00, 0x83, 0xE0, 0x7A, 0x55));
        final int[] white = new int[40];
        java.util.Arrays.fill(white, 0xFFF8F8F8);
        // Four payload bytes fill all 40 pixels of an 8x5 frame with 0xFFF8F8F8.
        assertArrayEquals(white, decode(8, 5, 40, 0xFF, 0xFF, 0x27, 0x21));
    }

    @Test
    void skipKeepsThePreviousFramesPixels() throws Exception {
        core.setMode(2);
        decode(4, 1, 4, 0xFC, 0x00, 0x23);
        // Only pixel 1 is newly written as G here; pixels 0, 2 and 3 must keep what the first
        // decode left.
        assertArrayEquals(new int[] {R, G, R, R}, decode(4, 1, 4, 0x01, 0x83, 0xE0, 0x01));
    }

    @Test
    void grayAndTwentyFourBitModesReadTheirLiterals() throws Exception {
        core.setMode(1);
        // Mode 1 reads grey literals; mode 3 reads three-byte literals, giving three pixels from
        // nine payload bytes.
        assertArrayEquals(new int[] {0xFFFEFEFE, 0xFFFEFEFE, 0xFFFEFEFE, 0xFF000000}, decode(4, 1, 4, 0xFF, 0x20, 0x80));
        core.setMode(3);
        assertArrayEquals(new int[] {0xFFFFFFFE, 0xFF0000FE, 0xFF808000},
                decode(3, 1, 3, 0xFF, 0xFF, 0xFF, 0x80, 0x00, 0x7F, 0xC0, 0x40, 0x00));
    }
}
