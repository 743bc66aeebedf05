/*
 * A daemon thread that waits on its own monitor between pings. shutdown clears running and
 * notifies, so the thread exits without waiting out the interval.
 */
package com.valtarex.session;

import java.io.IOException;

/**
 * Asks the appliance for its device list every interval milliseconds, which keeps the link busy.
 */
public class KeepAlive extends Thread {
    /**
     * Shared by every instance and read at each wait, so a change applies from the next interval.
     */
    public static long interval = 30000;
    protected Connection connection;
    protected boolean running = true;

    public KeepAlive(Connection connection) {
        this.connection = connection;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    wait(interval);
                    // Checked after waking, so a shutdown during the wait ends the loop before
                    // another ping.
                    if (!running)
                        return;
                }
                // The ping is sent outside the lock, so shutdown never waits on network I/O.
                connection.sendPing();
            }
        } catch (InterruptedException | IOException e) {
            // the connection is gone
        }
    }

    public synchronized void shutdown() {
        running = false;
        notifyAll();
    }
}
