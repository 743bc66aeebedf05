package com.valtarex.kvm.session2.message;

/**
 * A message with id 11 and an empty payload.
 */
public class ResetMessage extends Message {
    public ResetMessage() {
        super(11);
    }
}
