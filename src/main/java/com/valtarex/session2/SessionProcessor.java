/*
 * Coordinates message handling between reader threads and the callers that stop it: process
 * records which thread is busy, drain waits for that thread, and shutdown drops the dispatcher so
 * later messages are ignored until activate.
 */
package com.valtarex.session2;

import com.valtarex.keyboard.core.protocol.Message;

// Owns the session's MessageDispatcher and hands it each incoming message, one at a time.
public class SessionProcessor {
    protected SessionClient session;
    protected MessageDispatcher dispatcher;
    protected Thread worker;

    public SessionProcessor(SessionClient session) {
        this.session = session;
        dispatcher = new MessageDispatcher(session);
    }

    public void process(Message message) {
        MessageDispatcher current;
        synchronized (this) {
            current = dispatcher;
            worker = Thread.currentThread();
        }
        try {
            if (current != null) {
                // Dispatching runs outside the lock, so drain and shutdown are not held up; a
                // dispatcher nulled after the snapshot still finishes this message.
                current.dispatchMessage(message);
            }
        } finally {
            synchronized (this) {
                worker = null;
                // Wakes any drain waiting for this message to finish.
                notifyAll();
            }
        }
    }

    // Messages are handled again after a shutdown, and those that arrive on the session's data
    // connection are read and handed on from now on (disconnect closes that stream, which ends it).
    public synchronized void activate() {
        if (dispatcher == null) {
            dispatcher = new MessageDispatcher(session);
        }
        // Each call starts one more reader on the buffered stream.
        new ReaderThread(session, session.bufferedIn).start();
    }

    // Waits up to timeout ms (0: as long as it takes) for the message another thread is handling.
    public synchronized void drain(int timeout) {
        try {
            if (worker != null && worker != Thread.currentThread()) {
                wait(timeout);
            }
        } catch (InterruptedException e) {
        }
    }

    public synchronized void shutdown() {
        dispatcher = null;
    }
}
