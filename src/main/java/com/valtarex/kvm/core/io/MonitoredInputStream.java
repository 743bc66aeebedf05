/*
 * Reads the wrapped stream as a DataInputStream and adds only a stored monitor object, which may
 * be null.
 */
package com.valtarex.kvm.core.io;

import java.io.DataInputStream;
import java.io.InputStream;

// The session's input; the monitor (may be null) is kept for whoever watches the stream.
public class MonitoredInputStream extends DataInputStream {
    protected Object monitor;

    public MonitoredInputStream(InputStream in, Object monitor) {
        super(in);
        this.monitor = monitor;
    }
}
