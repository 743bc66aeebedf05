/*
 * Background daemon that calls the session's heartbeat on a fixed period; it stops when shut down
 * or when the heartbeat throws a RuntimeException.
 */
package com.valtarex.session2;

// Sends the session's heartbeat every INTERVAL ms until it is shut down.
public class KeepAliveThread extends Thread {
    public static final int INTERVAL = 5000;
    protected SessionClient session;
    protected volatile boolean running = true;

    public KeepAliveThread(SessionClient session) {
        this.session = session;
        setDaemon(true);
    }

    public void run() {
        try {
            while (running) {
                // Because it sleeps first, the first heartbeat goes out INTERVAL ms after start;
                // shutdown's interrupt ends this sleep at once.
                Thread.sleep(INTERVAL);
                if (running && session.getSender() != null) {
                    session.sendHeartbeat();
                }
            }
        } catch (InterruptedException e) {
        } catch (RuntimeException e) {
        }
    }

    public void shutdown() {
        running = false;
        interrupt();
    }
}
