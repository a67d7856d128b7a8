/*
 * One instance, made by the first getInstance call under the class lock, holds the bundle that its
 * constructor loads once. A lookup therefore never throws: with no bundle it returns the key at
 * once, and a key the bundle lacks is logged as a warning and then returned.
 */
package com.ge.dspmicro.webconsole.techconsole;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton wrapper around the "TechConsoleResources" resource bundle. Lookups fall back to the key itself.
 */
public class TechConsoleResources {

    private static final String BUNDLE = "TechConsoleResources";

    private static Logger _logger = LoggerFactory.getLogger(TechConsoleResources.class);

    private static TechConsoleResources _resource;

    private ResourceBundle resources;

    protected TechConsoleResources() {
        try {
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    public static synchronized TechConsoleResources getInstance() {
        if (_resource == null) {
            _resource = new TechConsoleResources();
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
        // The args fill the looked-up text as a MessageFormat pattern, so single quotes in that
        // text mark quoted parts instead of printing. A missing key becomes its own pattern.
        return new MessageFormat(getString(key)).format(args);
    }
}
