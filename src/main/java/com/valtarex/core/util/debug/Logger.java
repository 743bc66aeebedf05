package com.valtarex.core.util.debug;

/**
 * A single global static switch, false until some code sets it.
 */
public class Logger {
    public static boolean enabled;
}
