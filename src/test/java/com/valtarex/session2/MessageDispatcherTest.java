/*
 * Checks framing and dispatch in the session2 protocol. SessionClient's sender writes frames of a
 * 2-byte id, a 4-byte payload length and the payload into an in-memory wire. ReaderThread.create
 * picks a Message subclass by id, and MessageDispatcher reacts to incoming messages by changing
 * session state and sending replies. sentIds() parses the wire back into ids, so tests can check
 * which replies went out and in what order.
 */
package com.valtarex.session2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.keyboard.core.protocol.Message;
import com.valtarex.keyboard.session2.messages.DelegateMessage;
import com.valtarex.keyboard.session2.messages.RegionMessage;
import com.valtarex.keyboard.session2.messages.StateMessage;
import com.valtarex.kvm.core.transport.MessageSender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class MessageDispatcherTest {
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    /**
     * One entry per connection-listener call, true when connected.
     */
    private final List<Boolean> connections = new ArrayList<Boolean>();

    private SessionClient session() {
        SessionClient session = new SessionClient(null);
        // The sender is replaced so every frame the session sends lands in wire instead of on a
        // socket.
        session.sender = new MessageSender(session, session, new DataOutputStream(wire));
        session.addConnectionListener((client, connected) -> connections.add(connected));
        return session;
    }

    // The ids of the frames written so far.
    private List<Integer> sentIds() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        // The loop reads each frame's unsigned-short id, then reads the int payload length and
        // skips that many bytes to reach the next frame.
        while (in.available() > 0) {
            ids.add(in.readUnsignedShort());
            in.skipBytes(in.readInt());
        }
        return ids;
    }

    private static Message incoming(int id, byte[] payload) throws Exception {
        // create(id) gives the message type for the id, and read(id, payload) fills it as if the
        // frame had just arrived.
        Message message = ReaderThread.create(id);
        message.read(id, payload);
        return message;
    }

    /**
     * Builds a state payload in the order it is read back: the state, an empty string, client id
     * 7, an int 1, the strings user and admin that later read back as the user detail admin, an
     * int 0, the authenticated flag and two false flags.
     */
    private static byte[] state(int state, boolean authenticated) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(state);
        out.writeUTF("");
        out.writeInt(7);
        out.writeInt(1);
        out.writeUTF("user");
        out.writeUTF("admin");
        out.writeInt(0);
        out.writeBoolean(authenticated);
        out.writeBoolean(false);
        out.writeBoolean(false);
        return bytes.toByteArray();
    }

    @Test
    void framesCarryIdLengthAndPayloadAndIdsPickTheMessage() throws Exception {
        SessionClient session = session();
        session.sendCommand(3, com.valtarex.kvm.core.KeyState.DOWN, Integer.valueOf(65));
        // Command 3 goes out under id 10 with a 5-byte payload: the byte 1, then the int 65.
        assertArrayEquals(new byte[] {0, 10, 0, 0, 0, 5, 1, 0, 0, 0, 65}, wire.toByteArray());

        assertTrue(ReaderThread.create(0x8305) instanceof StateMessage);
        assertTrue(ReaderThread.create(0x8609) instanceof DelegateMessage);
        // An id with no type of its own gives a plain Message.
        assertEquals(Message.class, ReaderThread.create(0x1234).getClass());
        // The region payload holds x = 3 and y = 4 as ints, and the two bytes left become the
        // data; the message length counts the whole 10-byte payload.
        RegionMessage region = (RegionMessage) incoming(0x8401, new byte[] {0, 0, 0, 3, 0, 0, 0, 4, 9, 8});
        assertEquals(3, region.getX());
        assertEquals(4, region.getY());
        assertArrayEquals(new byte[] {9, 8}, region.getData());
        assertEquals(10, region.getMessageLength());
    }

    @Test
    void authenticatedStateZeroInitialisesAndSyncIsAcknowledged() throws Exception {
        SessionClient session = session();
        MessageDispatcher dispatcher = new MessageDispatcher(session);
        // 0x8201 with 8 zero bytes marks the session logged in.
        dispatcher.dispatchMessage(incoming(0x8201, new byte[8]));
        assertTrue(session.loggedIn);
        dispatcher.dispatchMessage(incoming(0x8300, state(0, true)));
        // Stops the keep-alive thread that state 0 started, so it does not outlive the test.
        session.keepAliveThread.shutdown();
        assertEquals(7, session.clientId);
        assertEquals("admin", session.getConnectDetails().get("user"));
        assertTrue(session.getViewer().isRunning());
        assertEquals(1, session.getConnectionState());
        assertEquals("[true]", connections.toString());

        // Initialisation sent ids 3, 4 and 5, the same frames a reset sends in the last test, and
        // the sync 0x87 adds an answer with id 6.
        dispatcher.dispatchMessage(incoming(0x87, new byte[0]));
        assertEquals("[3, 4, 5, 6]", sentIds().toString());
    }

    @Test
    void stateZeroInFileModeSendsNothing() throws Exception {
        SessionClient session = session();
        // In file mode, state 0 and sync send no frames, don't start the viewer and don't report a
        // connection.
        session.fileMode = true;
        new MessageDispatcher(session).dispatchMessage(incoming(0x8300, state(0, true)));
        new MessageDispatcher(session).dispatchMessage(incoming(0x87, new byte[0]));
        assertEquals(0, wire.size());
        assertFalse(session.getViewer().isRunning());
        assertTrue(connections.isEmpty());
    }

    @Test
    void resetReinitialisesAndSettingsBecomeSessionProperties() throws Exception {
        SessionClient session = session();
        List<Object> values = new ArrayList<Object>();
        session.addEventListener(new SessionListener() {
            public void propertyChange(java.beans.PropertyChangeEvent event) {
                values.add(event.getNewValue());
            }

            public void temporaryCredentialsReceived(String server, String key) {
            }
        });
        MessageDispatcher dispatcher = new MessageDispatcher(session);
        // Reset 0x84 sends ids 3, 4 and 5; its property changes are then cleared so only the
        // settings' changes are checked.
        dispatcher.dispatchMessage(incoming(0x84, new byte[0]));
        assertEquals("[3, 4, 5]", sentIds().toString());
        values.clear();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value = 1; value <= 6; value++) {
            out.writeInt(value);
        }
        // The six ints 1 to 6 in a 0x8202 message each become one property change, in order.
        dispatcher.dispatchMessage(incoming(0x8202, bytes.toByteArray()));
        assertEquals("[1, 2, 3, 4, 5, 6]", values.toString());
    }
}
