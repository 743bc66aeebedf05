/*
 * Callbacks for session events, reported frames and acknowledged frame ids.
 */
package com.valtarex.session2;

public interface FrameListener {
    void onEvent(int event, int id, String message);

    void frameReported(byte[] frame, Object detail);

    void frameAcknowledged(int frameId);
}
