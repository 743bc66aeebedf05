/*
 * The constructor registers the Owner with its session, so every later property change reaches
 * propertyChange. The connect details are read on the firing thread, and the prompt is then opened
 * on the AWT event thread. After setVisible returns, the dialog's result decides whether anything
 * is sent.
 */
package com.valtarex.app.dialogs;

import com.valtarex.session2.SessionClient;
import com.valtarex.session2.SessionListener;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.HashMap;
import javax.swing.JFrame;

// Owns the session's dialogs: the session they act on and the frame they show over (may be null).
// A state change that comes with connect details before the session is up (a target another user
// holds) opens the prompt over the frame; its answer (2, or 3 with suppress) goes to the server.
public class Owner implements SessionListener {
    protected SessionClient session;
    protected JFrame frame;

    public Owner(SessionClient session, JFrame frame) {
        this.session = session;
        this.frame = frame;
        session.addEventListener(this);
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Read when the event fires and captured for the prompt, which runs later on the event
        // thread.
        final HashMap details = session.getConnectDetails();
        if (event.getNewValue() instanceof String && details != null && !details.isEmpty()
                && session.getConnectionState() == 0) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    prompt(details);
                }
            });
        }
    }

    public void temporaryCredentialsReceived(String server, String key) {
    }

    void prompt(HashMap details) {
        PromptDialog dialog = new PromptDialog(this, true);
        dialog.showDetails(details);
        dialog.setVisible(true);
        int result = PromptDialog.getResult(dialog);
        // Results 0 and 1 send nothing; a result of 3, for example, sends sendCommand(1, 3, null).
        if (result > 1) {
            try {
                session.sendCommand(1, Integer.valueOf(result), null);
            } catch (IOException e) {
                // A failed send is only printed; the prompt is not shown again.
                e.printStackTrace();
            }
        }
    }
}
