/*
 * Runs the transfer on its own daemon thread, reading the file in 16 KiB chunks and streaming them
 * over the session's Connection. Failures are reported through the session rather than thrown.
 */
package com.valtarex.media.session;

import com.valtarex.session.Connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates an image on the appliance from a local file: sends the file header, then the file in
 * BlockPackets (channel: the packet's first 512-byte block, flags: 1 on the last packet). The
 * appliance's answer reaches the session's listeners as imageCreateResponse.
 */
class ImageCreateTask extends Thread {
    static final int BLOCK_BYTES = 16 * 1024;

    protected MediaSession session;
    protected String name;
    protected File file;

    ImageCreateTask(MediaSession session, String name, File file) {
        this.session = session;
        this.name = name;
        this.file = file;
        setDaemon(true);
    }

    @Override
    public void run() {
        Connection c = session.connection;
        // The length is read once and announced in the header. The loop stops after that many
        // bytes, even if the file changes.
        long total = file.length();
        try (InputStream in = new FileInputStream(file)) {
            // The timeout is sent in whole seconds, so 30000 ms becomes 30; the other arguments go
            // as given.
            c.sendFileHeader(name, total, (int) (session.getTimeout() / 1000), 104, false, false);
            byte[] data = new byte[BLOCK_BYTES];
            long offset = 0;
            boolean last = false;
            while (!last) {
                // Reads no more than the bytes still announced; end of file (-1) becomes 0.
                int n = Math.max(0, in.read(data, 0, (int) Math.min(data.length, total - offset)));
                // For example, a 20000-byte file sends 16384 bytes at block 0, then 3616 bytes at
                // block 32, flagged last. An empty file sends one empty last block.
                last = n <= 0 || offset + n >= total;
                c.sendBlock((int) (offset / 512), last ? 1 : 0, data, 0, n);
                offset += n;
            }
        } catch (IOException e) {
            // A read or send failure is reported with code 100 and the image name.
            session.fireError(100, name, e);
        }
    }
}
