/*
 * Looks up message strings from the STSResources bundle through a lazily created shared instance.
 * If the bundle or a key is missing, the key itself is returned so callers still get readable
 * text. The varargs overload uses that string as a MessageFormat pattern to fill in placeholders.
 */
package com.ge.dspmicro.sts.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STSResources {
    private static final String BUNDLE = "STSResources";
    private static Logger _logger = LoggerFactory.getLogger(STSResources.class);
    private static STSResources _resource;    

    private ResourceBundle resources;

    protected STSResources() {
        try {
            // A missing bundle is only logged, which leaves resources null; getString then checks
            // for that on every call.
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    public static STSResources getInstance() {
        if (_resource == null)
            _resource = new STSResources();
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

    public String getString(String key, Object... args) {
        MessageFormat formatter = new MessageFormat("");
        // A missing key becomes the pattern itself; each arg replaces its matching {n}
        // placeholder, so "SAMLAssertionBuilder.state" with "Issuer" puts Issuer into {0}.
        formatter.applyPattern(getString(key));
        return formatter.format(args);
    }

}
