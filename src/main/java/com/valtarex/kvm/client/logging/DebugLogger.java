/*
 * Extends Logger with switches for logging and data logging, and a raw line writer.
 */
package com.valtarex.kvm.client.logging;

import com.valtarex.common.util.logging.Logger;

public interface DebugLogger extends Logger {
    void setEnabled(boolean enabled);

    void setDataEnabled(boolean dataEnabled);

    void writeLine(String s);
}
