/*
 * Events of one media session, covering login, image list and space, uploads and image creation.
 * The appliance's codes are mapped before they arrive here.
 */
package com.valtarex.device.media;

/**
 * Hears the events of a virtual-media session.
 */
public interface MediaSessionEventListener {
    void notifyError(int code, String text, Object detail);

    void sessionCreated(MediaSessionApi session);

    /** The login result as MediaSessionListener maps the appliance's code; 0 is success. */
    void loginResponse(int result);

    void imageListUpdated();

    /**
     * avail is how many more images fit; free and total are in bytes.
     */
    void imageSpaceUpdated(int avail, long total, long free);

    /**
     * offset counts up to total for the upload named by id; uploadComplete follows.
     */
    void uploadProgress(int id, long offset, long total);

    void uploadComplete(int id);

    /** The appliance's answer to an image creation, as MediaSessionListener maps it; 140 is success. */
    void imageCreateResponse(int index, int result);
}
