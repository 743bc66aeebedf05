/*
 * Adds nothing to Log; it only exposes the same static forwarders.
 */
package com.valtarex.session.log;

public class Logger extends Log {
}
