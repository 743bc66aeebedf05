package com.valtarex.kvm.session2.message;

/**
 * A message with id 13 and an empty payload, since write is not overridden.
 */
public class CloseMessage extends Message {
    public CloseMessage() {
        super(13);
    }
}
