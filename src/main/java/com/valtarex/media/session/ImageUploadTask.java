/*
 * Runs the upload on a daemon thread and meets the listener's answers through lock. await
 * publishes the awaited code, sends, then waits on lock until a matching result is stored or the
 * deadline passes. The static helpers give package code access to the private result state. Only
 * the header and the last block wait for an answer.
 */
package com.valtarex.media.session;

import com.valtarex.device.Disk;
import com.valtarex.session.Connection;

/**
 * Uploads a local disk into an image on the appliance: sends the file header and waits for the
 * appliance's create response (which gives imageIndex), sends the disk's sectors in BlockPackets
 * as ImageCreateTask does, reporting uploadProgress, then waits for the appliance's upload answer
 * and reports uploadComplete. UploadCompletionListener records each answer; a wait ends after
 * the session's timeout, reported as fireError(TIMED_OUT, remotePath, this).
 */
class ImageUploadTask extends Thread {
    static final int TIMED_OUT = 143;

    final MediaSession session;
    final Object lock = new Object();
    final String remotePath;
    final Disk disk;
    /**
     * Stays -1 until set elsewhere; the progress and completion events carry this value.
     */
    int imageIndex = -1;
    private int result;
    private int expected;

    ImageUploadTask(MediaSession session, String remotePath, Disk disk) {
        this.session = session;
        this.remotePath = remotePath;
        this.disk = disk;
        setDaemon(true);
    }

    /** Records an answer, unless the awaited one already came. */
    static void recordResult(ImageUploadTask task, int code) {
        // Once the result matches the awaited code, later answers are ignored until the next await
        // resets both values.
        if (task.result != task.expected)
            task.result = code;
    }

    static int getResult(ImageUploadTask task) {
        return task.result;
    }

    static int getExpectedResult(ImageUploadTask task) {
        return task.expected;
    }

    /** Sends, then waits for the answer code; false (and the error reported) at the timeout. */
    boolean await(int code, Runnable send) {
        synchronized (lock) {
            // Set before sending, so an answer that comes right after the send is compared with
            // this code.
            expected = code;
            result = 0;
            send.run();
            // The deadline is computed after the send, so the timeout covers only the wait for the
            // answer.
            long end = System.currentTimeMillis() + session.getTimeout();
            try {
                // Re-checks after every wake-up, so a stray wake-up just resumes the wait. left
                // must stay positive, because wait(0) would block with no limit.
                for (long left; result != expected && (left = end - System.currentTimeMillis()) > 0; )
                    lock.wait(left);
            } catch (InterruptedException e) {
                // ends the wait
            }
            // An interrupt also lands here, so true comes back only if the answer had already
            // arrived.
            if (result == expected)
                return true;
        }
        session.fireError(TIMED_OUT, remotePath, this);
        return false;
    }

    @Override
    public void run() {
        final Connection c = session.connection;
        UploadCompletionListener listener = new UploadCompletionListener(this);
        // Registered before the header goes out, so the answer to it cannot be missed; the finally
        // block removes it on every exit path.
        c.addListener(listener);
        try {
            final int size = disk.getSectorSize();
            // For example, 2048 sectors of 512 bytes give 1048576 bytes.
            final long total = disk.getSectorCount() * size;
            // The upload stops if the header's answer (code 100) doesn't come; await has already
            // reported the timeout.
            if (!await(100, () -> c.sendFileHeader(remotePath, total, (int) (session.getTimeout() / 1000),
                    disk.getType(), disk.isReadOnly(), false)))
                return;
            // 16384 / 512 = 32 sectors per block. Sectors larger than a block go one at a time.
            int perBlock = Math.max(1, ImageCreateTask.BLOCK_BYTES / size);
            for (long offset = 0; ; ) {
                // total is a whole number of sectors, so this is exact, and it reaches 0 only at
                // the end.
                int sectors = (int) Math.min(perBlock, (total - offset) / size);
                final byte[] data = new byte[sectors * size];
                // A negative count from the source means the read failed. A zero-sector chunk
                // skips the read.
                if (sectors > 0 && disk.getOwner().getSource().readSectors(disk, offset / size, sectors, data) < 0) {
                    session.fireError(100, remotePath, this);
                    return;
                }
                // Counts 512-byte units from the start, as ImageCreateTask does, so offset 16384
                // gives block 32.
                final int block = (int) (offset / 512);
                // An empty disk sends one empty last block.
                final boolean last = offset + data.length >= total;
                offset += data.length;
                Runnable send = () -> c.sendBlock(block, last ? 1 : 0, data, 0, data.length);
                // Earlier blocks are sent without waiting; only the last waits for its answer
                // (code 101).
                if (!last) {
                    send.run();
                } else if (!await(101, send)) {
                    return;
                }
                // Reports bytes sent so far against the total.
                session.fireUploadProgress(imageIndex, offset, total);
                if (last) {
                    session.fireUploadComplete(imageIndex);
                    return;
                }
            }
        } catch (java.io.IOException e) {
            // Any IOException ends the upload, reported with code 100 and the path.
            session.fireError(100, remotePath, e);
        } finally {
            c.removeListener(listener);
        }
    }
}
