/*
 * Turns mouse calls into MouseMessages and sends them through the session's current MessageSender,
 * if there is one. The six public methods differ only in action and mode, and all go through send.
 * send keeps the last position so relative events become deltas. The protocol number is only
 * stored.
 */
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
    /**
     * Both start at 0 and are updated by every event, absolute or relative, so the first relative
     * event measures from (0,0).
     */
    protected int lastX;
    protected int lastY;

    public ProtocolHandler(SessionClient session) {
        this.session = session;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void moveRelative(int x, int y) throws IOException {
        // Move events never carry modifiers, buttons or clicks.
        send(MouseMessage.MOVE, false, x, y, 0, false, false, false, 0);
    }

    public void moveAbsolute(int x, int y) throws IOException {
        send(MouseMessage.MOVE, true, x, y, 0, false, false, false, 0);
    }

    public void pressRelative(int x, int y, int modifiers, boolean left, boolean middle, boolean right, int clicks) throws IOException {
        send(MouseMessage.PRESS, false, x, y, modifiers, left, middle, right, clicks);
    }

    public void pressAbsolute(int x, int y, int modifiers, boolean left, boolean middle, boolean right, int clicks) throws IOException {
        send(MouseMessage.PRESS, true, x, y, modifiers, left, middle, right, clicks);
    }

    public void releaseRelative(int x, int y, int modifiers, boolean left, boolean middle, boolean right, int clicks) throws IOException {
        send(MouseMessage.RELEASE, false, x, y, modifiers, left, middle, right, clicks);
    }

    public void releaseAbsolute(int x, int y, int modifiers, boolean left, boolean middle, boolean right, int clicks) throws IOException {
        send(MouseMessage.RELEASE, true, x, y, modifiers, left, middle, right, clicks);
    }

    /**
     * Synchronized so that computing the delta and storing the new position happen together, and
     * two threads never diff against the same last position.
     */
    protected synchronized void send(int action, boolean absolute, int x, int y, int modifiers,
            boolean left, boolean middle, boolean right, int clicks) throws IOException {
        // For example, left and right pressed gives 1|4 = 5.
        int buttons = (left ? 1 : 0) | (middle ? 2 : 0) | (right ? 4 : 0);
        // A relative event at (120,40) after (100,50) sends dx=20, dy=-10.
        MouseMessage message = absolute ? new MouseMessage(action, true, x, y, modifiers, buttons, clicks)
                : new MouseMessage(action, false, x - lastX, y - lastY, modifiers, buttons, clicks);
        // The position is recorded even when no sender exists, so the next relative event measures
        // from here.
        lastX = x;
        lastY = y;
        MessageSender sender = session.getSender();
        // Without a sender the event is dropped silently.
        if (sender != null) {
            try {
                sender.send(message);
            } catch (UncheckedIOException e) {
                // Unwraps the sender's unchecked exception back into the IOException the public
                // methods declare.
                throw e.getCause();
            }
        }
    }
}
