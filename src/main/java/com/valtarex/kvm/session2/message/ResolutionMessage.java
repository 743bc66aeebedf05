/*
 * A message with id 4 carrying the width, then the height, each as a 32-bit big-endian int, 8
 * bytes in all.
 */
package com.valtarex.kvm.session2.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class ResolutionMessage extends Message {
    protected int width;
    protected int height;

    public ResolutionMessage(int width, int height) {
        super(4);
        this.width = width;
        this.height = height;
    }

    protected void write(DataOutputStream out) throws IOException {
        out.writeInt(width);
        out.writeInt(height);
    }
}
