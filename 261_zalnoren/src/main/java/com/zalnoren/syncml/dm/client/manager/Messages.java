package com.zalnoren.syncml.dm.client.manager;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Contains string constants for the use in the DM Management API.
 *
 */
public final class Messages extends NLS {

    /**
     * The base name used to look up the localized message resources for this package.
     */
    public static final String BUNDLE_NAME =
        "com.zalnoren.syncml.dm.client.manager.messages"; //$NON-NLS-1$

    /**
     * String defining the default locale.
     */
    public static final String LOCALE = ""; //$NON-NLS-1$

    /**
     * Private, so this class holds only constants.
     */
    private Messages() {
        // do no instantiate
    }

    /**
     * Message displayed if a server identifier is already set.
     */
    public static final String CONFIG_ID_ALREADY_SET =
        "The configuration identifier is already set!"; //$NON-NLS-1$

}
