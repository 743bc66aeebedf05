/*
 * Adds one callback, taking server and key strings, to a PropertyChangeListener.
 */
package com.valtarex.session2;

import java.beans.PropertyChangeListener;

// Hears a session's property changes and the temporary credentials it receives.
public interface SessionListener extends PropertyChangeListener {
    void temporaryCredentialsReceived(String server, String key);
}
