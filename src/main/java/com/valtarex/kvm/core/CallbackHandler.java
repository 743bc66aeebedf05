/*
 * Marks the type getCallbackHandler returns; it declares no methods.
 */
package com.valtarex.kvm.core;

public interface CallbackHandler {
}
