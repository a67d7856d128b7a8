/*
 * Shared, lazily created wrapper around the UserAdminWebResources resource bundle that turns
 * message keys into text. If the bundle or a key is missing, it logs the problem and returns the
 * key itself. It can also fill MessageFormat placeholders.
 */
package com.ge.dspmicro.webconsole.useradmin;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAdminWebResources {

    private static final String BUNDLE = "UserAdminWebResources";
    private static Logger _logger = LoggerFactory
            .getLogger(UserAdminWebResources.class);
    private static UserAdminWebResources _resource = null;
    /**
     * Remains null if the bundle could not be loaded; getString checks for that before any lookup.
     */
    private ResourceBundle resources = null;

    protected UserAdminWebResources() {
        try {
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    /**
     * The first call builds the instance, and later calls return that same object.
     */
    public static UserAdminWebResources getInstance() {
        if (_resource == null) {
            _resource = new UserAdminWebResources();
        }

        return _resource;
    }

    public ResourceBundle getResourceBundle() {
        return resources;
    }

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
     * A missing key becomes the pattern itself. For example, the pattern "User {0} exists" with
     * the argument "bob" yields "User bob exists".
     */
    public String getString(String key, Object... args) {
        MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
    }
}
