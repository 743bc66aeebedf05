/*
 * The base for session modules; the stored Config reference stays null until setConfig is called.
 */
package com.valtarex.kvm.module;

import com.valtarex.kvm.core.Config;

// A part of a session that shares its configuration.
public class Module {
    protected Config config;

    public void setConfig(Config config) {
        this.config = config;
    }
}
