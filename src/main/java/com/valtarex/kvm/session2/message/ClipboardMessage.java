package com.valtarex.kvm.session2.message;

/**
 * A message with id 5 and an empty payload.
 */
public class ClipboardMessage extends Message {
    public ClipboardMessage() {
        super(5);
    }
}
