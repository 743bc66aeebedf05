/*
 * Holds one global debug switch, which is false until some code sets it.
 */
package com.valtarex.kvm.core.transport;

public class TransportOptions {
    public static boolean debugFlag;
}
