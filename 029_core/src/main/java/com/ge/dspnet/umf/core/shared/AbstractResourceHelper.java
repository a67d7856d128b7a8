package com.ge.dspnet.umf.core.shared;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the UMF message helpers: looks up messages in a resource bundle and fills in their arguments. A
 * missing bundle or key gives the key itself.
 */
public abstract class AbstractResourceHelper {
    /**
     * Static, so all helper subclasses share one logger.
     */
    private static Logger _logger = LoggerFactory.getLogger(AbstractResourceHelper.class);

    protected ResourceBundle resources;
    private String bundleName;

    protected void setBundle(ResourceBundle resources, String bundleName) {
        this.resources = resources;
        this.bundleName = bundleName;
    }

    public String getString(String key) {
        if (resources == null) {
            _logger.warn("Missing resource bundle " + bundleName);
            // Falling back to the key keeps logging going instead of failing, e.g. a missing "a.b"
            // prints "a.b".
            return key;
        }
        try {
            return resources.getString(key);
        } catch (MissingResourceException e) {
            _logger.warn("Missing resource key=" + key + " in " + bundleName);
            return key;
        }
    }

    public String getString(String key, Object... args) {
        // Arguments fill {0}, {1} and so on, e.g. "Took {0} s" with 5 gives "Took 5 s". A missing
        // key becomes the pattern itself.
        return new MessageFormat(getString(key)).format(args);
    }
}
