/*
 * Hands out TCP sockets for the session: openSocket and openProxiedSocket both build a plain
 * Socket to host and port, and negotiate only turns off Nagle's algorithm on a socket before
 * returning it. The version numbers are only stored here for others to read.
 */
package com.valtarex.session2;

import java.io.IOException;
import java.net.Socket;

// Opens the session's sockets to host and port, trying up to retries times, and keeps the
// protocol version asked for. A handed-over socket is already connected and is used as it is.
public class Connector {
    protected String host;
    protected int port;
    protected int retries;
    protected SessionClient session;
    protected int majorVersion;
    protected int minorVersion;

    public Connector(String host, int port, int retries, SessionClient session) {
        this.host = host;
        this.port = port;
        this.retries = retries;
        this.session = session;
    }

    public Socket negotiate(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        return socket;
    }

    public Socket openProxiedSocket() throws IOException {
        return openSocket();
    }

    public Socket openSocket() throws IOException {
        IOException failure = null;
        // At least one attempt is made, even if retries is 0 or negative; with retries 3 and three
        // failures, the third exception is thrown.
        for (int i = 0; i < Math.max(retries, 1); i++) {
            try {
                return new Socket(host, port);
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }
}
