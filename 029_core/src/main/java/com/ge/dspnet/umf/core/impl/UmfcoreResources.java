/*
 * Lazily creates one shared message helper that loads the UmfcoreResources resource bundle for the
 * default locale and hands it to the parent helper for key lookups.
 */
package com.ge.dspnet.umf.core.impl;

import com.ge.dspnet.umf.core.shared.AbstractResourceHelper;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Retrieve messages from {@value #BUNDLE}.
 * <pre>
 * Usage: UmfcoreResources.getInstance().getString(messageKey);
 * </pre>
 */

public class UmfcoreResources extends AbstractResourceHelper {

    private static final String BUNDLE = "UmfcoreResources";

    private static UmfcoreResources _resource;

    protected UmfcoreResources() {
        try {
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            // a missing bundle leaves the resources unset
        }
        // Called whether or not the lookup succeeded, so setBundle also receives the result of a
        // missing bundle.
        setBundle(resources, BUNDLE);
    }

    public static UmfcoreResources getInstance() {
        if (_resource == null) {
            _resource = new UmfcoreResources();
        }
        return _resource;
    }
}
