/*
 * A daemon loop that flushes every 100 ms while holding the session's monitor, so it never flushes
 * while other code synchronized on the session is running; an IOException or shutdown ends it.
 */
package com.valtarex.session2;

import java.io.IOException;

// Flushes the data socket's buffered output while the session runs.
public class WriterThread extends Thread {
    protected SessionClient session;
    protected volatile boolean running = true;

    public WriterThread(SessionClient session) {
        this.session = session;
        setDaemon(true);
    }

    public void run() {
        try {
            while (running) {
                Thread.sleep(100);
                synchronized (session) {
                    session.bufferedOut.flush();
                }
            }
        } catch (InterruptedException e) {
        } catch (IOException e) {
        }
    }

    public void shutdown() {
        running = false;
        interrupt();
    }
}
