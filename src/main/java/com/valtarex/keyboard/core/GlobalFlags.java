/*
 * Holds one process-wide int in a static field, shared by every reader.
 */
package com.valtarex.keyboard.core;

public class GlobalFlags {
    public static int mode;
}
