/*
 * Drains MessageSender's queue on a daemon thread. It takes one packet at a time under this
 * object's monitor and writes it outside the lock, so queueing isn't held up by a write. shutdown
 * clears running and wakes the loop, which drains the rest before exiting.
 */
package com.valtarex.session;

import com.valtarex.packet.Packet;

/**
 * The writer thread of a MessageSender: writes the queued packets in order, and those still
 * queued when it is shut down.
 * MessageSender notifies this object when it queues one.
 */
public class ConnectionWriter extends Thread {
    protected MessageSender sender;
    protected boolean running = true;

    public ConnectionWriter(MessageSender sender) {
        this.sender = sender;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            Packet p;
            synchronized (this) {
                try {
                    // Waits only while running and empty; after shutdown the loop keeps taking
                    // packets until the queue is empty.
                    while (running && sender.queue.isEmpty())
                        wait();
                } catch (InterruptedException e) {
                    return;
                }
                // The queue is empty here only after shutdown.
                if (sender.queue.isEmpty())
                    return;
                // The queue is read under this writer's monitor, so code that queues a packet must
                // hold the same monitor.
                p = (Packet) sender.queue.remove(0);
            }
            try {
                sender.writeMessage(p);
            } catch (Throwable t) {
                // The first write failure goes to handleError and ends the thread; any remaining
                // packets stay queued.
                sender.handleError(t);
                return;
            }
        }
    }

    /** Ends the thread once the queued packets are written; waits for that unless called on it. */
    public void shutdown() {
        synchronized (this) {
            running = false;
            notifyAll();
        }
        // On the writer thread itself, join would wait on itself, so it is skipped. Any other
        // caller waits up to one second.
        if (Thread.currentThread() != this) {
            try {
                join(1000);
            } catch (InterruptedException e) {
                // close goes on
            }
        }
    }
}
