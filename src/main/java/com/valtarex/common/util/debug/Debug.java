package com.valtarex.common.util.debug;

/**
 * A single global static switch, false until some code sets it.
 */
public class Debug {
    public static boolean enabled;
}
