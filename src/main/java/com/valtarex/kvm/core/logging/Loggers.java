/*
 * Holds one LoggerFactory, created when the class loads, and returns that same instance to every
 * caller.
 */
package com.valtarex.kvm.core.logging;

public final class Loggers {
    private static final LoggerFactory factory = new LoggerFactory();

    private Loggers() {
    }

    public static LoggerFactory getFactory() {
        return factory;
    }
}
