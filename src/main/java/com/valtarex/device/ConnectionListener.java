/*
 * Callbacks for the appliance's replies on a Connection. Every one except the login response also
 * gets the Connection it arrived on.
 */
package com.valtarex.device;

import com.valtarex.session.Connection;

/**
 * Hears the appliance's answers on a Connection.
 */
public interface ConnectionListener {
    void onLoginResponse(int result);

    void onImageListUpdated(Connection connection);

    void onUploadProgress(Connection connection, int avail, long total, long free);

    void onUploadComplete(Connection connection, int id, int status);

    void onImageCreateResponse(Connection connection, int index, int result);
}
