package com.valtarex.kvm.session2.message;

/**
 * A message with id 2 that carries no payload, only its frame.
 */
public class HeartbeatMessage extends Message {
    public HeartbeatMessage() {
        super(2);
    }
}
