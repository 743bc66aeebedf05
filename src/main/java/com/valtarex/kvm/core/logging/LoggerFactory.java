/*
 * An empty class; Loggers creates and holds the one shared instance of it.
 */
package com.valtarex.kvm.core.logging;

public class LoggerFactory {
}
