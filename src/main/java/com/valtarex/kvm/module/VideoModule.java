package com.valtarex.kvm.module;

import com.valtarex.keyboard.session2.messages.AckMessage;
import com.valtarex.keyboard.session2.messages.SyncMessage;

import java.io.IOException;

// The session's video decoder (its viewer): regions are decoded while it runs.
public class VideoModule extends Module {
    protected volatile boolean running;

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void play() throws IOException {
        start();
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
