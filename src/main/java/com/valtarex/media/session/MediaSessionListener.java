/*
 * Translates Connection callbacks into MediaSession events. Login results and image-create results
 * are mapped to session codes before dispatch, image list and progress callbacks are forwarded,
 * and a successful login triggers a ping followed by a disconnect.
 */
package com.valtarex.media.session;

import com.valtarex.device.ConnectionListener;
import com.valtarex.session.Connection;

import java.io.IOException;

public class MediaSessionListener implements ConnectionListener {
    protected MediaSession session;
    private static final String errorMessage = "".intern();

    public MediaSessionListener(MediaSession session) {
        this.session = session;
    }

    @Override
    public void onLoginResponse(int result) {
        // 0 is success; unlisted responses count as 1
        int login = 1;
        // Result 7 maps to 2, and result 10 matches no case and stays 1.
        switch (result) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 9:
                login = 1;
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 14:
            case 17:
                login = 2;
                break;
            case 0:
                login = 0;
                break;
        }
        this.session.fireLoginResponse(login);

        // On success the session pings and then aborts; if the ping throws, abort is skipped and
        // error 100 is dispatched with the exception as detail.
        if (result == 0) {
            try {
                this.session.getConnection().sendPing();
                this.session.abort();
            } catch (IOException io) {
                this.session.fireError(100, errorMessage, io);
            }
        }

    }

    @Override
    public void onImageListUpdated(Connection connection) {
        this.session.fireImageListUpdated();
    }

    @Override
    public void onUploadProgress(Connection connection, int avail, long total, long free) {
        // Upload progress reaches listeners as an image space update, with avail, total and free
        // passed unchanged.
        this.session.fireImageSpaceUpdated(avail, total, free);
    }

    /**
     * Ignored, so fireUploadComplete is never reached through this listener.
     */
    @Override
    public void onUploadComplete(Connection connection, int id, int status) {
    }

    @Override
    public void onImageCreateResponse(Connection connection, int index, int result) {
        int response = 0;
        // Maps 0 to 3 onto 140, 141, 142 and 144; any other result, such as 5, becomes 141, and
        // 143 is never produced.
        switch (result) {
            case 0:
                response = 140;
                break;
            case 1:
                response = 141;
                break;
            case 2:
                response = 142;
                break;
            case 3:
                response = 144;
                break;

            default:
                response = 141;
                break;
        }

        this.session.fireImageCreateResponse(index, response);
    }
}
