/*
 * Extends DebugLogger with a console-echo switch, a raw write, and a per-category finest method.
 */
package com.valtarex.logging;

import com.valtarex.kvm.client.logging.DebugLogger;

public interface Logger extends DebugLogger {
    void setEchoToConsole(boolean echoToConsole);

    void write(String s);

    void finest(String category, String message);
}
