/*
 * Gives out localised HttpRiver texts from one shared resource bundle, made on first request, and
 * returns the key itself whenever the bundle or a key is missing, so callers always get some text.
 */
package com.ge.dspmicro.httpriver.send.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton wrapper around the "HttpRiverResources" resource bundle. Lookups fall back to the key itself.
 */
public class HttpRiverResources {

    private static final String BUNDLE = "HttpRiverResources";

    private static Logger _logger = LoggerFactory.getLogger(HttpRiverResources.class);

    private static HttpRiverResources _resource;

    private ResourceBundle resources;

    /**
     * A missing bundle is logged once here and leaves resources null, which getString treats as if
     * every key were missing.
     */
    protected HttpRiverResources() {
        try {
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    public static synchronized HttpRiverResources getInstance() {
        if (_resource == null) {
            _resource = new HttpRiverResources();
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

    /**
     * The looked-up text is used as a MessageFormat pattern, so "Sent {0}" with argument "a" gives
     * "Sent a"; a missing key becomes the pattern itself.
     */
    public String getString(String key, Object... args) {
        return new MessageFormat(getString(key)).format(args);
    }
}
