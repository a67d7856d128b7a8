package com.zalnoren.mbs.impl.services.cm.eventing;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Externalized strings used in the <code>com.zalnoren.mbs.impl.services.cm.eventing</code> package.
 */
public final class Messages extends NLS {

    /**
     * Name of the localization properties file.
     */
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.cm.eventing.messages"; //$NON-NLS-1$

    /**
     * Locale ID of the properties.
     */
    public static final String LOCALE = "";

    /**
     * The {0} placeholder takes the ConfigurationEvent, formatted through NLS.fmt in
     * CMReDispatcher.
     */
    public static final String CONFIGURATIONEVENT_REDISPATCHED = "[CM] ConfigurationEvent redispatched: {0}";
    /**
     * Placeholders here use the indexed {0} form, not the {} form of the loader package messages.
     */
    public static final String NO_SERVICE_REFERENCE_FOR_CONFIG_EVENTS = "[CM] No ServiceReference for Configuration events! event: {0}";
    public static final String ERROR_CHECKING_BUNDLE_PERMISSIONS = "Error while checking bundle permissions";

    private Messages() {
        super();
    }

}
