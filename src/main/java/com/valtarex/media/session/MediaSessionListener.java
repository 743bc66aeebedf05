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
    public void onLoginResponse(int name) {
        // 0 is success; unlisted responses count as 1
        int login = 1;
        switch (name) {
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

        if (name == 0) {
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
    public void onUploadProgress(Connection connection, int request, long time, long len) {
        this.session.fireImageSpaceUpdated(request, time, len);
    }

    @Override
    public void onUploadComplete(Connection connection, int request, int creationException) {
    }

    @Override
    public void onImageCreateResponse(Connection connection, int open, int close) {
        int creationException = 0;
        switch (close) {
            case 0:
                creationException = 140;
                break;
            case 1:
                creationException = 141;
                break;
            case 2:
                creationException = 142;
                break;
            case 3:
                creationException = 144;
                break;

            default:
                creationException = 141;
                break;
        }

        this.session.fireImageCreateResponse(open, creationException);
    }
}
