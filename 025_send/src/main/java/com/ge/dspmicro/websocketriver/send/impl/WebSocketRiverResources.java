/*
 * The constructor runs once, on the first getInstance call, and loads the bundle for the default
 * locale. getInstance is synchronized so that two threads cannot both create an instance. All
 * lookups share that bundle.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton wrapper around the "WebSocketRiverResources" resource bundle. Lookups fall back to the key itself.
 */
public class WebSocketRiverResources {

    private static final String BUNDLE = "WebSocketRiverResources";

    private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverResources.class);

    private static WebSocketRiverResources _resource;

    private ResourceBundle resources;

    protected WebSocketRiverResources() {
        try {
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    public static synchronized WebSocketRiverResources getInstance() {
        if (_resource == null) {
            _resource = new WebSocketRiverResources();
        }
        return _resource;
    }

    public String getString(String key) {
        // Checked first because resources is null when the constructor's load failed, and calling
        // getString on it would throw.
        if (resources == null) {
            return key;
        }
        try {
            return resources.getString(key);
        } catch (MissingResourceException ee) {
            // The warning is logged on each miss, not once, since nothing records which keys were
            // already reported.
            _logger.warn("Missing resource key=" + key);
            return key;
        }
    }

    public String getString(String key, Object... args) {
        return new MessageFormat(getString(key)).format(args);
    }
}
