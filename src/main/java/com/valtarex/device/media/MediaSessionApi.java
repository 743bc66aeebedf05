package com.valtarex.device.media;

/**
 * A virtual-media session, as its MediaSessionEventListeners see it.
 */
public interface MediaSessionApi {
}
