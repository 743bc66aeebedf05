/*
 * One Properties object is kept and returned by every call, so each load adds a file's keys and
 * overrides same-named keys from earlier loads. A read error is swallowed and keeps whatever was
 * loaded before it.
 */
package com.valtarex.app;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

// The client's configuration: the properties of a named file. No name, or a file that cannot
// be read, leaves it empty.
public class Configuration {
    protected Properties properties = new Properties();

    public Properties load(String name) {
        if (name == null || name.length() == 0) {
            return properties;
        }
        try (InputStream in = new FileInputStream(name)) {
            properties.load(in);
        } catch (IOException e) {
        }
        return properties;
    }
}
