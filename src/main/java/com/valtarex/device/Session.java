/*
 * Gives the device side what it needs of the appliance connection. It registers listeners for
 * replies, exposes pending requests as an untyped List, asks for the device list by ping, and
 * reaches the DeviceManager and Logger.
 */
package com.valtarex.device;

import com.valtarex.common.util.logging.Logger;

import java.io.IOException;
import java.util.List;

/**
 * The connection to the appliance as the device side sees it.
 */
public interface Session {
    void addListener(ConnectionListener listener);

    void removeListener(ConnectionListener listener);

    List getPendingRequests();

    /** Asks the appliance for its device list. */
    void sendPing() throws IOException;

    void sendResolution(int width, int height);

    DeviceManager getDeviceManager();

    Logger getLogger();
}
