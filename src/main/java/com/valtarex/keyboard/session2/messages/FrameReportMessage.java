/*
 * Reads a report type int, then keeps all remaining payload bytes as the frame, so a 4-byte
 * payload gives an empty frame array.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

import java.io.DataInputStream;
import java.io.IOException;

public class FrameReportMessage extends Message {
    protected int reportType;
    protected byte[] frame;

    public int getReportType() {
        return reportType;
    }

    public byte[] getFrame() {
        return frame;
    }

    protected void read(DataInputStream in) throws IOException {
        reportType = in.readInt();
        frame = rest(in);
    }
}
