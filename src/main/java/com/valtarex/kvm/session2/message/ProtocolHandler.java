package com.valtarex.kvm.session2.message;

import com.valtarex.kvm.core.transport.MessageSender;
import com.valtarex.session2.SessionClient;

import java.io.IOException;
import java.io.UncheckedIOException;

// The session's protocol number (read from a recording's header) and its mouse: relative
// events carry the movement since the last event, absolute ones the position.
public class ProtocolHandler {
    protected SessionClient session;
    protected int protocol;
    protected int lastX;
    protected int lastY;

    public ProtocolHandler(SessionClient session) {
        this.session = session;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void moveRelative(int x, int y) throws IOException {
        send(MouseMessage.MOVE, false, x, y, 0, false, false, false, 0);
    }

    public void moveAbsolute(int x, int y) throws IOException {
        send(MouseMessage.MOVE, true, x, y, 0, false, false, false, 0);
    }

    public void pressRelative(int x, int y, int mod, boolean b1, boolean b2, boolean b3, int clicks) throws IOException {
        send(MouseMessage.PRESS, false, x, y, mod, b1, b2, b3, clicks);
    }

    public void pressAbsolute(int x, int y, int mod, boolean b1, boolean b2, boolean b3, int clicks) throws IOException {
        send(MouseMessage.PRESS, true, x, y, mod, b1, b2, b3, clicks);
    }

    public void releaseRelative(int x, int y, int mod, boolean b1, boolean b2, boolean b3, int clicks) throws IOException {
        send(MouseMessage.RELEASE, false, x, y, mod, b1, b2, b3, clicks);
    }

    public void releaseAbsolute(int x, int y, int mod, boolean b1, boolean b2, boolean b3, int clicks) throws IOException {
        send(MouseMessage.RELEASE, true, x, y, mod, b1, b2, b3, clicks);
    }

    protected synchronized void send(int action, boolean absolute, int x, int y, int mod,
            boolean b1, boolean b2, boolean b3, int clicks) throws IOException {
        int buttons = (b1 ? 1 : 0) | (b2 ? 2 : 0) | (b3 ? 4 : 0);
        MouseMessage message = absolute ? new MouseMessage(action, true, x, y, mod, buttons, clicks)
                : new MouseMessage(action, false, x - lastX, y - lastY, mod, buttons, clicks);
        lastX = x;
        lastY = y;
        MessageSender sender = session.getSender();
        if (sender != null) {
            try {
                sender.send(message);
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
        }
    }
}
