/*
 * Tracks whether the viewer runs and whether play was requested, and lets a reader thread block
 * until both hold.
 */
package com.valtarex.kvm.module;

import com.valtarex.keyboard.session2.messages.AckMessage;
import com.valtarex.keyboard.session2.messages.SyncMessage;

import java.io.IOException;

// The session's video decoder (its viewer): regions are decoded while it runs. A recording
// is read only while it runs and after play.
public class VideoModule extends Module {
    /**
     * Volatile so that isRunning, which reads without the lock, sees start and stop.
     */
    protected volatile boolean running;
    protected boolean played;

    public synchronized void start() {
        running = true;
        // Wakes awaitPlay, which proceeds only if play has also happened.
        notifyAll();
    }

    public synchronized void stop() {
        // Sends no notify, because a waiting thread's condition can only have become false.
        running = false;
    }

    public synchronized void play() throws IOException {
        // played is never cleared, so after one play only running gates awaitPlay.
        played = true;
        notifyAll();
    }

    public synchronized void awaitPlay() throws InterruptedException {
        // The loop re-checks after every wake-up, including a start without play.
        while (!(running && played)) {
            wait();
        }
    }

    public boolean isRunning() {
        return running;
    }

    // Acks and syncs are answered by the session's processTick; the viewer keeps no state for them.
    public void processAck(AckMessage message) {
    }

    public void processSync(SyncMessage message) {
    }
}
