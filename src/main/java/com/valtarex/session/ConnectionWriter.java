package com.valtarex.session;

import com.valtarex.packet.Packet;

/**
 * The writer thread of a MessageSender: writes the queued packets in order.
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
                    while (running && sender.queue.isEmpty())
                        wait();
                } catch (InterruptedException e) {
                    return;
                }
                if (!running)
                    return;
                p = (Packet) sender.queue.remove(0);
            }
            try {
                sender.writeMessage(p);
            } catch (Throwable t) {
                sender.handleError(t);
                return;
            }
        }
    }

    public synchronized void shutdown() {
        running = false;
        notifyAll();
    }
}
