package com.valtarex.app.dialogs;

import com.valtarex.session2.SessionClient;

import javax.swing.JFrame;

// Owns the session's dialogs: the session they act on and the frame they show over (may be null).
public class Owner {
    protected SessionClient session;
    protected JFrame frame;

    public Owner(SessionClient session, JFrame frame) {
        this.session = session;
        this.frame = frame;
    }
}
