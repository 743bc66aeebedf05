/*
 * Wraps an input stream and overrides no read method, so every byte passes through as
 * FilterInputStream does; setOutput only records an output stream.
 */
package com.valtarex.kvm.core.io;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.OutputStream;

// The data socket's input when encryption is on (SessionClient.encryptEnabled, never set):
// no cipher is known, so the bytes pass through.
public class DecryptInputStream extends FilterInputStream {
    protected OutputStream output;

    public DecryptInputStream(InputStream in) {
        super(in);
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }
}
