package com.ge.dspmicro.device.api;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton wrapper around the "DeviceResources" resource bundle. Lookups fall back to the key
 * itself, so a missing bundle or key never throws to callers.
 */
public class DeviceResources {

    /** The Constant BUNDLE. */
    private static final String BUNDLE = "DeviceResources";

    /** The Constant _logger. */
    private static Logger _logger = LoggerFactory.getLogger(DeviceResources.class);

    /** The resource. */
    private static DeviceResources _resource;

    /** The resources. */
    private ResourceBundle resources;

    /**
     * prevent outside instantiation.
     */
    protected DeviceResources() {
        // If the bundle is missing, resources stays null and every later getString returns the key
        // unchanged.
        try {
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    /**
     * Gets the single instance of DeviceResources.
     *
     * @return single instance of DeviceResources
     */
    public static DeviceResources getInstance() {
        if (_resource == null) {
            _resource = new DeviceResources();
        }
        return _resource;
    }

    /**
     * Gets the resource bundle.
     *
     * @return the resource bundle
     */
    public ResourceBundle getResourceBundle() {
        // Null when the bundle could not be loaded.
        return resources;
    }

    /**
     * Gets the string.
     *
     * @param key the key
     * @return the string
     */
    public String getString(String key) {
        if (resources == null) {
            _logger.error("Missing Resource Bundle " + BUNDLE);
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
     * Gets the string.
     *
     * @param key the key
     * @param args the args
     * @return the string
     */
    // i18n support with replacement variables
    public String getString(String key, Object... args) {
        // The pattern, or the bare key on a miss, goes through MessageFormat, so "{0}" is filled
        // from args[0] and single quotes act as quoting.
        MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
    }

}
