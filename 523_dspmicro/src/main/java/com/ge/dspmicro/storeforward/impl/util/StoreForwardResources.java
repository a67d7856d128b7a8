/*
 * Loads the StoreForwardResources bundle once, lazily, and looks up message texts in it. A missing
 * bundle or key yields the key itself, so callers always get a string.
 */
package com.ge.dspmicro.storeforward.impl.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton wrapper around the "StoreForwardResources" resource bundle. Lookups fall back to the key itself.
 */
public class StoreForwardResources {

    private static final String BUNDLE = "StoreForwardResources";

    private static Logger _logger = LoggerFactory.getLogger(StoreForwardResources.class);

    private static StoreForwardResources _resource;

    private ResourceBundle resources;

    /**
     * A missing bundle is only logged and leaves resources null, which makes every lookup return
     * its key.
     */
    protected StoreForwardResources() {
        try {
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized StoreForwardResources getInstance() {
        if (_resource == null) {
            _resource = new StoreForwardResources();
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
     * The looked-up pattern, or the key when absent, goes through MessageFormat: "Row {0} lost"
     * with 7 gives "Row 7 lost"; a literal apostrophe in a pattern must be doubled.
     */
    public String getString(String key, Object... args) {
        return new MessageFormat(getString(key)).format(args);
    }
}
