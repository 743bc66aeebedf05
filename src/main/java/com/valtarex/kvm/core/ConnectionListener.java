/*
 * Receives the client, with true on connect and false on disconnect.
 */
package com.valtarex.kvm.core;

// Told when a session connects (its initialisation is sent) and when it disconnects.
public interface ConnectionListener {
    void connectionChanged(AbstractClient client, boolean connected);
}
