/*
 * Loads the ValidateRouteResources bundle once, lazily, and looks up message texts in it. A
 * missing bundle or key yields the key itself, so callers always get a string.
 */
package com.ge.dspmicro.validateroute.api.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton wrapper around the "ValidateRouteResources" resource bundle. Lookups fall back to the key itself.
 */
public class ValidateRouteResources {

    private static final String BUNDLE = "ValidateRouteResources";

    private static Logger _logger = LoggerFactory.getLogger(ValidateRouteResources.class);

    private static ValidateRouteResources _resource;

    private ResourceBundle resources;

    /**
     * A missing bundle is only logged and leaves resources null, which makes every lookup return
     * its key.
     */
    protected ValidateRouteResources() {
        try {
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized ValidateRouteResources getInstance() {
        if (_resource == null) {
            _resource = new ValidateRouteResources();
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
     * The looked-up pattern, or the key when absent, goes through MessageFormat: "Hop {0} failed"
     * with "x" gives "Hop x failed"; a literal apostrophe in a pattern must be doubled.
     */
    public String getString(String key, Object... args) {
        return new MessageFormat(getString(key)).format(args);
    }
}
