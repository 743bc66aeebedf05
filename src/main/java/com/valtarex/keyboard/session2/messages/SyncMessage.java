/*
 * Carries no fields; reading keeps only the message id and payload length.
 */
package com.valtarex.keyboard.session2.messages;

import com.valtarex.keyboard.core.protocol.Message;

public class SyncMessage extends Message {
}
