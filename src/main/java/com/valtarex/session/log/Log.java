/*
 * Static helpers that forward warnings, info and severe messages with their category to the shared
 * ConsoleLogger instance, which is looked up again on every call.
 */
package com.valtarex.session.log;

import com.valtarex.logging.ConsoleLogger;

public class Log {
    public static void warning(final String category, final String message) {
        ConsoleLogger.getInstance().warning(category, message);
    }

    public static void logInfo(final String category, final String message) {
        ConsoleLogger.getInstance().logInfo(category, message);
    }

    public static void severe(final String category, final String message, final Throwable t) {
        ConsoleLogger.getInstance().severe(category, message, t);
    }
}
