/*
 * Holds one process-wide boolean in a static field, shared by every reader.
 */
package com.valtarex.keyboard.core.settings;

public class LocaleSettings {
    public static boolean flipped;
}
