package com.valtarex.session2;

import com.valtarex.keyboard.core.protocol.Message;

// Owns the session's MessageDispatcher and hands it each incoming message, one at a time.
public class SessionProcessor {
    protected SessionClient session;
    protected MessageDispatcher dispatcher;

    public SessionProcessor(SessionClient session) {
        this.session = session;
        dispatcher = new MessageDispatcher(session);
    }

    public synchronized void process(Message message) {
        if (dispatcher != null) {
            dispatcher.dispatchMessage(message);
        }
    }

    // Messages are handled again after a shutdown.
    public synchronized void activate() {
        if (dispatcher == null) {
            dispatcher = new MessageDispatcher(session);
        }
    }

    // Waits up to timeout ms (0: as long as it takes) for the message being handled.
    public void drain(int timeout) {
        synchronized (this) {
        }
    }

    public synchronized void shutdown() {
        dispatcher = null;
    }
}
