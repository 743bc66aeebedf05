/*
 * Marks the type getDataHandler returns; it declares no methods.
 */
package com.valtarex.kvm.core;

public interface DataHandler {
}
