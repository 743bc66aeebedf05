/*
 * A category-based logging contract: each message call names a category, and levels come from
 * java.util.logging.Level. Only severe takes a Throwable. The last two setters switch stderr
 * wrapping and info output on or off.
 */
package com.valtarex.common.util.logging;

import java.util.logging.Level;

public interface Logger {
    boolean isEnabled();

    void setLevel(Level level);

    void log(Level level, String category, String message);

    void fine(String category, String message);

    void finer(String category, String message);

    void logInfo(String category, String message);

    void warning(String category, String message);

    void severe(String category, String message, Throwable t);

    void logError(String category, String message);

    void setWrapStderr(boolean wrapStderr);

    void setInfoEnabled(boolean infoEnabled);
}
