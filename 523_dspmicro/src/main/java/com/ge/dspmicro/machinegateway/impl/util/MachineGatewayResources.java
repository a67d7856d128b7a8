/*
 * Loads the MachineGatewayResources bundle once, lazily, and looks up message texts in it. A
 * missing bundle or key yields the key itself, so callers always get a string.
 */
package com.ge.dspmicro.machinegateway.impl.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton wrapper around the "MachineGatewayResources" resource bundle. Lookups fall back to the key itself.
 */
public class MachineGatewayResources {

    private static final String BUNDLE = "MachineGatewayResources";

    private static Logger _logger = LoggerFactory.getLogger(MachineGatewayResources.class);

    private static MachineGatewayResources _resource;

    private ResourceBundle resources;

    /**
     * A missing bundle is only logged and leaves resources null, which makes every lookup return
     * its key.
     */
    protected MachineGatewayResources() {
        try {
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized MachineGatewayResources getInstance() {
        if (_resource == null) {
            _resource = new MachineGatewayResources();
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
     * The looked-up pattern, or the key when absent, is filled by MessageFormat: "Node {0}
     * missing" with "n1" gives "Node n1 missing"; a literal apostrophe in a pattern must be
     * doubled.
     */
    public String getString(String key, Object... args) {
        return new MessageFormat(getString(key)).format(args);
    }
}
