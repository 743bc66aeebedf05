/*
 * Runs the decoder and checks what its host sees. The constructor registers a controller that
 * records errors, a listener that records size, new-frame and complete events and releases the
 * frames semaphore once per completed frame, and a property listener that records when the image
 * producer is published; it then starts the decoder. Tests hand buffers to update() and wait on
 * the semaphore before reading frame events, because frames are decoded on the decoder's own
 * thread, which the after-each step stops and checks has ended.
 */
package com.valtarex.video.decompressor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.asm.remotekvm.Decoder;
import com.ibm.asm.remotekvm.DecoderListener;
import com.ibm.asm.remotekvm.VideoController;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ValtarexDVCDecoderTest {
    /**
     * Width 4 and height 2 sit as big-endian shorts in the first four of 12 header bytes, which
     * alone are refused, and the six bytes after them decode to the pixels checked in the first
     * test.
     */
    private static final byte[] FRAME = {0, 4, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0,
        (byte) 0xFC, 0x00, 0x22, (byte) 0x83, (byte) 0xE0, 0x44};

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Semaphore frames = new Semaphore(0);
    /**
     * Volatile because the test thread sets it and the decoding thread reads and clears it.
     */
    private volatile RuntimeException failOnNewFrame;
    private final Decoder decoder = new ValtarexDVCDecoder();

    ValtarexDVCDecoderTest() {
        decoder.setVideoController(new VideoController() {
            @Override
            public void decodeError(int code, String message) {
                events.add("error " + code);
            }

            @Override
            public void decodeError(int code, String message, Throwable cause) {
                events.add("error " + code + " " + cause.getMessage());
            }
        });
        decoder.addDecoderListener(new DecoderListener() {
            @Override
            public void videoSizeChanged(int width, int height) {
                events.add("size " + width + "x" + height);
            }

            @Override
            public void newFrameAction() {
                events.add("new");
                // Taken and cleared before the throw, so only the next frame's listener call
                // fails.
                final RuntimeException failure = failOnNewFrame;
                failOnNewFrame = null;
                if (failure != null) {
                    throw failure;
                }
            }

            @Override
            public void frameCompleteAction() {
                events.add("complete");
                frames.release();
            }

            @Override
            public void notifyError(int code, String message, Object detail) {}

            @Override
            public void ledStatusChanged(short leds) {}

            @Override
            public void sessionStatus(int status) {}
        });
        // Records producer only when the new value is the decoder's image producer, and ? for
        // anything else.
        decoder.addPropertyChangeListener(e -> events.add(e.getNewValue() == decoder.getImageProducer() ? "producer" : "?"));
        decoder.startDecoder();
    }

    @AfterEach
    void stopDecoderEndsTheDecodingThread() throws InterruptedException {
        decoder.stopDecoder();
        // Joins for at most 5 seconds, then fails the test if stopDecoder left the thread running.
        final Thread thread = ((ValtarexDVCDecoder) decoder).decoderThread;
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    void hostSeesTheDecodedFrameAndItsEventsInOrder() throws Exception {
        // Passes a copy so FRAME stays intact for other tests, whatever the decoder does with the
        // array.
        decoder.update(FRAME.length, FRAME.clone());
        assertTrue(frames.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("size 4x2", "producer", "new", "complete"), events);
        assertEquals(4, decoder.getVideoWidth());
        assertEquals(2, decoder.getVideoHeight());
        // The first call returns the whole 4x2 area just decoded; a second call returns null, as
        // nothing has changed since.
        assertEquals(new Rectangle(0, 0, 4, 2), decoder.triggerImageProducerUpdate());
        assertNull(decoder.triggerImageProducerUpdate());
        final int[] pixels = new int[8];
        new PixelGrabber(decoder.getImageProducer(), 0, 0, 4, 2, pixels, 0, 4).grabPixels(5000);
        final int r = 0xFFF80000;
        final int g = 0xFF00F800;
        // Each row decodes to three red pixels followed by one green.
        assertArrayEquals(new int[] {r, r, r, g, r, r, r, g}, pixels);
    }

    @Test
    void errorsGoToTheControllerAndDecodingGoesOn() throws Exception {
        // A header-only length of 12 and a buffer one byte short are both reported as error 1,
        // checked with no wait, so these errors are reported before update() returns.
        decoder.update(12, FRAME);
        decoder.update(FRAME.length, new byte[FRAME.length - 1]);
        assertEquals(Arrays.asList("error 1", "error 1"), events);
        events.clear();
        // The listener throws on the first of two frames only. That frame still completes, the
        // throw is then reported as error 1 with the cause's message, and the second frame decodes
        // normally; size and producer appear once, since both frames are 4x2.
        failOnNewFrame = new IllegalStateException("listener");
        decoder.update(FRAME.length, FRAME);
        decoder.update(FRAME.length, FRAME);
        assertTrue(frames.tryAcquire(2, 5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("size 4x2", "producer", "new", "complete", "error 1 listener", "new", "complete"), events);
    }

    @Test
    void unsupportedHostCallsThrow() {
        assertThrows(RuntimeException.class, () -> decoder.sendKeyPress(65));
        assertThrows(RuntimeException.class, decoder::getLEDStatus);
        assertThrows(RuntimeException.class, decoder::close);
    }
}
