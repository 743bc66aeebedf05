/*
 * Drives the plug-in's login prompt end to end. A KvmServer on a loopback socket is started with a
 * prompt option, and an AVSPComponent with a host frame is handed a socket to it. The tests then
 * find the visible PromptDialog and click its buttons on the event thread. Each test waits on what
 * the server printed into log and on what the DecoderEvents listener recorded, so answers are
 * checked on the wire rather than inside the dialog. connect must run before any click, and
 * closeAll ends each session by closing the component before the server socket.
 */
package com.valtarex.app.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.valtarex.ibm.amm.DecoderEvents.await;

import com.valtarex.ibm.amm.DecoderEvents;
import com.valtarex.ibm.amm.AVSPComponent;
import standin.KvmServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;

// The stand-in server asks first (--prompt); the plug-in's Owner opens the prompt over the host's frame.
class PromptDialogTest {
    private final DecoderEvents listener = new DecoderEvents();
    private final List<String> events = listener.events;
    /**
     * Receives everything the server prints through an autoflushing PrintStream, so log.toString()
     * shows lines as soon as they are written; the tests search it for the answer and the close.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private ServerSocket server;
    private AVSPComponent component;


    /**
     * Scans every window the toolkit knows and returns the first PromptDialog that is visible, or
     * null; a hidden or disposed prompt reads as null, which the OK test uses to check that the
     * dialog went away.
     */
    private static PromptDialog shown() {
        for (Window window : Window.getWindows()) {
            if (window instanceof PromptDialog && window.isVisible()) {
                return (PromptDialog) window;
            }
        }
        return null;
    }

    /**
     * Collects buttons depth-first in component order, so the suppress check box, OK and Cancel
     * arrive at indexes 0, 1 and 2 as laid out; a button is added without looking inside it, and
     * any other container is searched.
     */
    private static void buttons(Container container, List<AbstractButton> found) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton) {
                found.add((AbstractButton) child);
            } else if (child instanceof Container) {
                buttons((Container) child, found);
            }
        }
    }

    // Connects through the plug-in and returns the prompt's suppress box, OK and Cancel.
    private List<AbstractButton> connect() throws Exception {
        final Map<String, String> options = new HashMap<String, String>();
        options.put("size", "64x48");
        options.put("interval", "10000");
        options.put("prompt", "alice");
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client on 127.0.0.1.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The server runs on its own thread so this thread can go on to connect the plug-in.
        new Thread(new KvmServer(server, options, new PrintStream(log, true))::serve).start();
        component = new AVSPComponent();
        // Set before the handover, because the server asks as soon as the session starts and the
        // prompt needs this frame as its owner.
        component.setMainFrame(new JFrame());
        component.addDecoderListener(listener);
        component.IBM_handover_socketobj_to_vendor(new Socket("127.0.0.1", server.getLocalPort()));
        // Polls for up to about 5 s for the prompt to become visible; without this the button
        // search below could run before the dialog exists.
        await(() -> shown() != null);
        final List<AbstractButton> found = new ArrayList<AbstractButton>();
        buttons(shown().getContentPane(), found);
        // Exactly three buttons are expected; any other count would leave the indexes used by the
        // tests no longer pointing at suppress, OK and Cancel.
        assertEquals(3, found.size());
        return found;
    }

    private void closeAll() throws Exception {
        // Closing the component first ends the session from the client side, and closing the
        // server socket afterwards releases the port.
        component.close();
        server.close();
    }

    @Test
    void okSendsTheAnswerAndVideoFollows() throws Exception {
        final List<AbstractButton> dialog = connect();
        // The click runs through invokeAndWait so it happens on the Swing event thread and has
        // finished before the wait below starts; index 1 is OK.
        EventQueue.invokeAndWait(() -> dialog.get(1).doClick());
        await(() -> events.contains("frame"));
        // A plain OK answers value 2 for user alice, and the enable line must follow it directly.
        assertTrue(log.toString().contains("login name alice value 2\nenable true\n"), log.toString());
        // The prompt must be gone once it has been answered.
        assertEquals(null, shown());
        closeAll();
    }

    @Test
    void suppressAnswersThree() throws Exception {
        final List<AbstractButton> dialog = connect();
        EventQueue.invokeAndWait(() -> {
            // Ticking the suppress box at index 0 before OK, in the same event-thread task, turns
            // the answer from value 2 into value 3.
            dialog.get(0).doClick();
            dialog.get(1).doClick();
        });
        await(() -> log.toString().contains("login name alice value 3\n"));
        closeAll();
    }

    @Test
    void cancelOrClosingTheWindowEndsTheSession() throws Exception {
        // Pass 0 presses Cancel at index 2 and pass 1 sends a window-closing event to the prompt;
        // both must end the session in the same way.
        for (int way = 0; way < 2; way++) {
            // events and log are shared fields, so they are cleared before each pass; otherwise
            // the second pass would see the first pass's close and status.
            events.clear();
            log.reset();
            final List<AbstractButton> dialog = connect();
            final PromptDialog prompt = shown();
            if (way == 0) {
                EventQueue.invokeAndWait(() -> dialog.get(2).doClick());
            } else {
                EventQueue.invokeAndWait(() -> prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING)));
            }
            await(() -> log.toString().contains("connection closed"));
            // Only session status 2 is recorded, so no LED, size or frame event may appear before
            // the close.
            assertEquals("[status 2]", events.toString());
            // No login answer of any value may have reached the server.
            assertTrue(!log.toString().contains("login name"), log.toString());
            closeAll();
        }
    }
}
