package com.valtarex.device;

/**
 * A device whose state changes are reported to DeviceListeners.
 */
public interface DeviceStatus {
}
