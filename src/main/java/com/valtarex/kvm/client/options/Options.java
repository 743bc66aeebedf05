/*
 * Holds one process-wide boolean in a static field, shared by every reader.
 */
package com.valtarex.kvm.client.options;

public class Options {
    public static boolean toggled;
}
