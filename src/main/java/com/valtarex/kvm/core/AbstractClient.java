/*
 * Holds what every KVM session shares: configuration, processor, a record stream, modules, named
 * attributes, a logger and connection listeners. Subclasses supply the handlers and the send
 * methods. onConnected and onDisconnected tell each listener of the change. None of the lists or
 * maps is synchronized, so callers on several threads must do their own locking.
 */
package com.valtarex.kvm.core;

import com.valtarex.kvm.client.KVMSession;
import com.valtarex.kvm.client.logging.DebugLogger;
import com.valtarex.kvm.module.Module;
import com.valtarex.logging.ConsoleLogger;
import com.valtarex.session2.SessionProcessor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Base of a KVM session: its configuration, modules, attributes, logger and connection listeners.
public abstract class AbstractClient implements KVMSession {
    protected Config config;
    protected SessionProcessor processor;
    protected OutputStream recordStream;
    protected List modules = new ArrayList();
    protected HashMap attributes = new HashMap();
    protected DebugLogger logger;
    protected List connectionListeners = new ArrayList();

    public void addModule(Module module) {
        modules.add(module);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        // Gives null both for a missing key and for a key set to null.
        return attributes.get(key);
    }

    public void clearAttribute(String key) {
        attributes.remove(key);
    }

    public DebugLogger getLogger() {
        // Falls back to ConsoleLogger.getInstance() while no logger is set, so setLogger(null)
        // restores the fallback.
        return logger != null ? logger : ConsoleLogger.getInstance();
    }

    public void setLogger(DebugLogger logger) {
        this.logger = logger;
    }

    public SessionProcessor getProcessor() {
        return processor;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void onConnected() {
        fireConnection(true);
    }

    public void onDisconnected() {
        fireConnection(false);
    }

    private void fireConnection(boolean connected) {
        // Iterates over a snapshot: a listener added during the loop is not called this time, and
        // changing the list mid-loop throws no ConcurrentModificationException. Listeners run in
        // the order added, and a duplicate runs once per add.
        Object[] listeners = connectionListeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            ((ConnectionListener) listeners[i]).connectionChanged(this, connected);
        }
    }

    /**
     * Clears modules and attributes only; listeners, logger, config and processor stay as they
     * were.
     */
    public void dispose() {
        modules.clear();
        attributes.clear();
    }

    public abstract DataHandler getDataHandler();

    public abstract CallbackHandler getCallbackHandler();

    public abstract EventHandler getEventHandler();

    public abstract void sendClose() throws IOException;

    public abstract int sendCommand(int type, Object value, Object name) throws IOException;
}
