/*
 * Checks when ConsoleLogger writes. It writes nothing until a level is set or it is enabled,
 * nothing below the level threshold, and nothing once the level is OFF again; with echo on, each
 * line goes both to its own stream and to System.out.
 */
package com.valtarex.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import org.junit.jupiter.api.Test;

class ConsoleLoggerTest {
    /**
     * Collects what a logger built on it writes; written() decodes it with the platform charset.
     */
    private final ByteArrayOutputStream sink = new ByteArrayOutputStream();

    private String written() {
        return sink.toString();
    }

    @Test
    void sharedLoggerWritesItsLinesOnceALevelIsSet() {
        final ConsoleLogger logger = ConsoleLogger.getInstance();
        logger.setOut(new PrintStream(sink, true));
        logger.setLevel(Level.INFO);
        try {
            logger.logInfo("session", "connected");
            logger.severe("session", "lost", new RuntimeException());
        } finally {
            // The shared instance outlives this test, so its level goes back to OFF and its stream
            // back to System.out; otherwise later tests would log into this sink.
            logger.setLevel(Level.OFF);
            logger.setOut(System.out);
        }
        // Tag and message come out joined with no separator, hence the search for
        // sessionconnected.
        assertTrue(written().contains("sessionconnected"), written());
        assertTrue(written().contains("sessionlost"), written());
    }

    @Test
    void linesBelowTheThresholdAreDropped() {
        final ConsoleLogger logger = new ConsoleLogger(sink);
        logger.setLevel(Level.WARNING);
        logger.fine("decoder", "fine-line");
        logger.logInfo("decoder", "info-line");
        logger.warning("decoder", "warning-line");
        logger.logError("decoder", "error-line");
        assertFalse(written().contains("fine-line"));
        assertFalse(written().contains("info-line"));
        assertTrue(written().contains("warning-line"));
        assertTrue(written().contains("error-line"));
    }

    @Test
    void aLoggerLeftOffOrSetOffWritesNothing() {
        final ConsoleLogger logger = new ConsoleLogger(sink);
        logger.writeLine("never-enabled");
        logger.severe("x", "never-enabled", null);
        logger.setLevel(Level.ALL);
        // Going from ALL to OFF shows that OFF turns off a logger that was on, not only one that
        // was never enabled.
        logger.setLevel(Level.OFF);
        assertFalse(logger.isEnabled());
        logger.severe("x", "after-off", null);
        logger.write("after-off");
        assertEquals("", written());
    }

    @Test
    void enabledLoggerWritesLinesAndEchoesThemToTheConsole() {
        final ConsoleLogger logger = new ConsoleLogger(sink);
        logger.setEnabled(true);
        logger.setEchoToConsole(true);
        final PrintStream console = System.out;
        final ByteArrayOutputStream echoed = new ByteArrayOutputStream();
        // System.out is swapped for a capture and restored in finally, so the echo can be seen
        // without leaving the console redirected if writeLine throws.
        System.setOut(new PrintStream(echoed, true));
        try {
            logger.writeLine("echoed-line");
        } finally {
            System.setOut(console);
        }
        assertTrue(written().contains("echoed-line"));
        assertTrue(echoed.toString().contains("echoed-line"));
    }
}
