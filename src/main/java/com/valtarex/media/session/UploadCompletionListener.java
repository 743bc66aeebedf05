/*
 * Reports connection events to an ImageUploadTask. Each Connection callback logs what arrived and
 * records a code for that event on the task under the task's lock: 100 for a create response, 101
 * for upload complete, 102 for progress, 103 for list updated and 104 for login. When the task's
 * result then equals its expected result, every thread waiting on that lock is woken. The
 * image-create callback also stores the reported image index on the task, and when Debug.enabled
 * it increments MediaSession.debugFlag, which changes MediaSession's dispatch and file checks.
 */
package com.valtarex.media.session;

import com.valtarex.common.util.debug.Debug;
import com.valtarex.device.ConnectionListener;
import com.valtarex.session.Connection;

class UploadCompletionListener implements ConnectionListener {
    private static final String[] strings = new String[8];

    /**
     * Supplies the lock, the result bookkeeping, the image index field and the session used for
     * logging.
     */
    final ImageUploadTask owner;

    static {
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode("");
        }
    }

    /**
     * Decodes an XOR-obfuscated text.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    UploadCompletionListener(ImageUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onImageCreateResponse(Connection connection, int imageIndex, int result) {
        // Read before logging; the incremented copy is written back at the end only when
        // Debug.enabled.
        int flag = MediaSession.debugFlag;

        connection.getLogger().logInfo(
            UploadCompletionListener.strings[0],
            UploadCompletionListener.strings[5] + result
                + UploadCompletionListener.strings[4] + imageIndex);

        // Assigned before the synchronized block, so a thread woken by notifyAll sees it after it
        // re-acquires the lock.
        this.owner.imageIndex = imageIndex;

        // Recording and comparing inside one synchronized block stops another callback from
        // changing the result between the two steps.
        synchronized (this.owner.lock) {
            ImageUploadTask.recordResult(this.owner, 100);
            if (ImageUploadTask.getResult(this.owner) == ImageUploadTask.getExpectedResult(this.owner)) {
                this.owner.lock.notifyAll();
            }
        }

        // Each create response adds one to the shared flag, so later MediaSession dispatch stops
        // after the first listener.
        if (Debug.enabled) {
            flag++;
            MediaSession.debugFlag = flag;
        }
    }

    @Override
    public void onImageListUpdated(Connection connection) {
        connection.getLogger().logInfo(UploadCompletionListener.strings[0],
            UploadCompletionListener.strings[1]);

        synchronized (this.owner.lock) {
            ImageUploadTask.recordResult(this.owner, 103);
            if (ImageUploadTask.getResult(this.owner) == ImageUploadTask.getExpectedResult(this.owner)) {
                this.owner.lock.notifyAll();
            }
        }

    }

    @Override
    public void onUploadComplete(Connection connection, int id, int status) {

        // Logged as a warning, unlike the other callbacks; the status value is logged but not
        // recorded.
        connection.getLogger().warning(UploadCompletionListener.strings[0],
            UploadCompletionListener.strings[6] + status);

        synchronized (this.owner.lock) {
            ImageUploadTask.recordResult(this.owner, 101);
            if (ImageUploadTask.getResult(this.owner) == ImageUploadTask.getExpectedResult(this.owner)) {
                this.owner.lock.notifyAll();
            }
        }

    }

    @Override
    public void onUploadProgress(Connection connection, int avail, long total, long free) {

        // avail is neither logged nor recorded; only total and free appear in the log.
        connection.getLogger().logInfo(UploadCompletionListener.strings[0],
            UploadCompletionListener.strings[3] + total + UploadCompletionListener.strings[2] + free);

        synchronized (this.owner.lock) {
            ImageUploadTask.recordResult(this.owner, 102);
            if (ImageUploadTask.getResult(this.owner) == ImageUploadTask.getExpectedResult(this.owner)) {
                this.owner.lock.notifyAll();
            }
        }

    }

    @Override
    public void onLoginResponse(int result) {
        // No connection is passed to this callback, so the session's logger is used instead of the
        // connection's.
        this.owner.session.getLogger().logInfo(UploadCompletionListener.strings[0],
            UploadCompletionListener.strings[7] + result);

        synchronized (this.owner.lock) {
            ImageUploadTask.recordResult(this.owner, 104);
            if (ImageUploadTask.getResult(this.owner) == ImageUploadTask.getExpectedResult(this.owner)) {
                this.owner.lock.notifyAll();
            }
        }

    }
}
