/*
 * Loops on a daemon thread, reading whole messages from connection.input and passing each built
 * packet to the MessageFactory, so the stream position always stays at a header boundary. shutdown
 * only clears the flag: a read already blocked runs on until data or an error arrives, and an
 * error at that point is ignored.
 */
package com.valtarex.session;

import com.valtarex.packet.Packet;

import java.io.IOException;
import java.net.SocketException;

/**
 * The reader thread of a Connection: reads each message (header, then body), has the
 * MessageFactory build and handle it. The end of the stream closes the connection; a connection
 * that breaks is first shown to the user by the connection's handleSocketError.
 */
public class Receiver extends Thread {
    protected Connection connection;
    protected volatile boolean running = true;

    public Receiver(Connection connection) {
        this.connection = connection;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] header = new byte[Packet.HEADER_LENGTH];
        try {
            while (running) {
                connection.input.readFully(header);
                int length = Packet.getInt(header, 2);
                // The header's length counts the header itself; example: a length of HEADER_LENGTH
                // + 10 means a 10-byte body.
                byte[] body = new byte[length - Packet.HEADER_LENGTH];
                connection.input.readFully(body);
                connection.bytesReceived += length;
                Packet p = connection.messageFactory.create(Packet.getShort(header, 0));
                // The body is already consumed, so skipping an unknown type keeps the stream
                // aligned.
                if (p == null)
                    continue;
                try {
                    p.read(header, body, length);
                    connection.messageFactory.handle(p);
                } catch (RuntimeException e) {
                    connection.getLogger().severe(getName(), e.toString(), e);
                }
            }
        } catch (IOException e) {
            if (running && !connection.isClosed()) {
                if (e instanceof SocketException)
                    connection.handleSocketError((SocketException) e);
                connection.close();
            }
        }
    }

    public void shutdown() {
        running = false;
    }
}
