/*
 * getInstance builds the one instance on its first call, under the class lock, and the constructor
 * loads the bundle for the default locale just once. If that load fails, the error is logged and
 * resources stays null, so every later getString returns its key unchanged. A key that a loaded
 * bundle lacks is also returned as is, after a warning.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton wrapper around the "TCPSocketServerResources" resource bundle. Lookups fall back to the key itself.
 */
public class TCPSocketServerResources {

    private static final String BUNDLE = "TCPSocketServerResources";

    private static Logger _logger = LoggerFactory.getLogger(TCPSocketServerResources.class);

    private static TCPSocketServerResources _resource;

    private ResourceBundle resources;

    protected TCPSocketServerResources() {
        try {
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    public static synchronized TCPSocketServerResources getInstance() {
        if (_resource == null) {
            _resource = new TCPSocketServerResources();
        }
        return _resource;
    }

    public String getString(String key) {
        if (resources == null) {
            return key;
        }
        try {
            return resources.getString(key);
        } catch (MissingResourceException ee) {
            _logger.warn("Missing resource key=" + key);
            return key;
        }
    }

    public String getString(String key, Object... args) {
        // The looked-up text becomes the pattern, so a missing key is formatted too: getString("x
        // {0}", 5) gives "x 5".
        return new MessageFormat(getString(key)).format(args);
    }
}
