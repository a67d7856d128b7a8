package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.shared.AbstractResourceHelper;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The class handling all the DDS-related resources.
 */
public class UmfcoreDdsResources extends AbstractResourceHelper {
    private static final String BUNDLE = "UmfcoreDdsResources";
    private static UmfcoreDdsResources _resource;

    /**
     * Do not instantiate an instance of this class: instead, use UmfcoreDdsResources.getInstance().
     */
    protected UmfcoreDdsResources() {
        // A missing bundle is ignored on purpose, so the resources may stay unset and setBundle()
        // receives whatever value is there.
        try {
            super.resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
        }
        setBundle(super.resources, BUNDLE);
    }

    /**
     * Gets the instance of the DDS resource.
     * @return The DDS resource instance.
     */
    public static UmfcoreDdsResources getInstance() {
        // This lazy creation is not synchronized, so concurrent first calls can each build a
        // separate instance.
        if (_resource == null) {
            _resource = new UmfcoreDdsResources();
        }

        return _resource;
    }
}
