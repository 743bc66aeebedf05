/*
 * Writes log lines to an optional PrintStream and, when echo is on, to System.out. log drops
 * messages that are disabled or below the threshold, and builds the rest from the instance's
 * identity hash, the thread id, the category and the message. It then passes them to writeLine,
 * which adds a timestamp. setLevel sets the threshold and turns output on for any level but OFF.
 * The level helpers all route through log, while write and print bypass the threshold and check
 * only enabled.
 */
package com.valtarex.logging;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

public class ConsoleLogger implements Logger {
    /**
     * Created on first use by getInstance.
     */
    protected static ConsoleLogger instance;
    protected PrintStream out;
    protected boolean echoToConsole = false;
    /**
     * Starts false in every constructor, so nothing is written until setEnabled or setLevel turns
     * it on.
     */
    protected boolean enabled = false;
    protected SimpleDateFormat dateFormat;
    protected Level threshold;
    protected boolean wrapStderr = false;
    protected boolean infoEnabled = false;
    protected boolean dataEnabled = false;
    /**
     * When non-zero, print leaves out the timestamp, and the stream constructor wraps even a null
     * stream.
     */
    public static int rawMode;
    private static final String[] strings;
    static {
        // Decodes the string table.
        final String[] table = new String[4];
        String encoded = "";
        int step = -1;
        int slot = 0;
        while (true) {
            final char[] chars = encoded.toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 32;
                        break;
                    case 1:
                        key = 60;
                        break;
                    case 2:
                        key = 65;
                        break;
                    case 3:
                        key = 116;
                        break;
                    default:
                        key = 16;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            table[slot] = new String(chars).intern();
            switch (step) {
                case 0: {
                    slot = 2;
                    encoded = "";
                    step = 1;
                    continue;
                }
                case 1: {
                    slot = 3;
                    encoded = "";
                    step = 2;
                    continue;
                }
                case 2: {
                    break;
                }
                default: {
                    slot = 1;
                    encoded = "";
                    step = 0;
                    continue;
                }
            }
            strings = table;
            break;
        }
    }
    
    public ConsoleLogger() {
        // The threshold starts at OFF, and log compares against its intValue, so calling
        // setEnabled(true) alone still drops every standard level, while writeLine and write do
        // print.
        this.threshold = Level.OFF;
        this.out = null;
        this.enabled = false;
    }
    
    public ConsoleLogger(final OutputStream outputStream) {
        this.threshold = Level.OFF;
        if (outputStream == null) {
            this.out = null;
            // With rawMode non-zero, a null stream goes on to new PrintStream, which rejects null
            // with a NullPointerException.
            if (ConsoleLogger.rawMode == 0) {
                return;
            }
        }
        this.out = new PrintStream(outputStream);
    }
    
    @Override
    public void setEchoToConsole(final boolean echoToConsole) {
        this.echoToConsole = echoToConsole;
    }
    
    @Override
    public boolean isEnabled() {
        return this.enabled;
    }
    
    @Override
    public void log(final Level level, final String category, final String message) {
        // The level must reach the threshold; with WARNING as threshold, warning and severe pass
        // and INFO is dropped.
        if (this.isEnabled() && level.intValue() >= this.threshold.intValue()) {
            final long id = Thread.currentThread().getId();
            this.writeLine(new StringBuilder().insert(0, System.identityHashCode(this)).append(id).append(ConsoleLogger.strings[1]).append(category).append(ConsoleLogger.strings[0]).append(message).toString());
        }
    }
    
    @Override
    public void writeLine(final String s) {
        if (this.enabled) {
            final String timestamp = this.timestamp();
            // The timestamp, strings[2] and the text make up each output line, which is sent to
            // the stream and, if echo is on, also to System.out.
            final String string = new StringBuilder().insert(0, timestamp).append(ConsoleLogger.strings[2]).append(s).toString();
            if (this.out != null) {
                this.out.println(string);
            }
            if (this.echoToConsole) {
                System.out.println(string);
            }
        }
    }
    
    @Override
    public void write(final String s) {
        this.print(s, false);
    }
    
    public void print(final String s, final boolean withTimestamp) {
        if (this.enabled) {
            String string = s;
            if (withTimestamp) {
                // The timestamp is prefixed only when asked for and rawMode is zero; output uses
                // print, so no line break is added.
                string = new StringBuilder().insert(0, this.timestamp()).append(ConsoleLogger.strings[0]).append(s).toString();
                if (ConsoleLogger.rawMode != 0) {
                    string = s;
                }
            }
            if (this.out != null) {
                this.out.print(string);
            }
            if (this.echoToConsole) {
                System.out.print(string);
            }
        }
    }
    
    public static ConsoleLogger getInstance() {
        // Created lazily over System.out; this instance starts disabled like any other.
        if (ConsoleLogger.instance == null) {
            ConsoleLogger.instance = new ConsoleLogger(System.out);
        }
        return ConsoleLogger.instance;
    }
    
    public void setOut(final PrintStream out) {
        this.out = out;
    }
    
    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    @Override
    public void setLevel(final Level threshold) {
        this.threshold = threshold;
        // Comparing intValue means any level whose value equals OFF's disables output.
        this.setEnabled(threshold.intValue() != Level.OFF.intValue());
    }
    
    @Override
    public void fine(final String category, final String message) {
        this.log(Level.FINE, category, message);
    }
    
    @Override
    public void finer(final String category, final String message) {
        this.log(Level.FINER, category, message);
    }
    
    @Override
    public void finest(final String category, final String message) {
        this.log(Level.FINEST, category, message);
    }
    
    @Override
    public void logInfo(final String category, final String message) {
        this.log(Level.INFO, category, message);
    }
    
    @Override
    public void severe(final String category, final String message, final Throwable t) {
        // A non-null throwable is appended after a space using its string form.
        this.log(Level.SEVERE, category, t == null ? message : message + " " + t);
    }
    
    @Override
    public void logError(final String category, final String message) {
        this.log(Level.SEVERE, category, message);
    }
    
    @Override
    public void setWrapStderr(final boolean wrapStderr) {
        this.wrapStderr = wrapStderr;
    }
    
    @Override
    public void setInfoEnabled(final boolean infoEnabled) {
        this.infoEnabled = infoEnabled;
    }
    
    @Override
    public void setDataEnabled(final boolean dataEnabled) {
        this.dataEnabled = dataEnabled;
    }
    
    @Override
    public void warning(final String category, final String message) {
        this.log(Level.WARNING, category, message);
    }
    
    public String timestamp() {
        if (this.dateFormat == null) {
            // The formatter is built once with pattern strings[3] and the default locale, then
            // reused.
            this.dateFormat = new SimpleDateFormat(ConsoleLogger.strings[3], Locale.getDefault());
        }
        return this.dateFormat.format(new Date());
    }
}
