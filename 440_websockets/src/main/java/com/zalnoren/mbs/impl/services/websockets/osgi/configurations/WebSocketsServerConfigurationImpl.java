/*
 * Holds the WebSocket server settings in mutable fields that updated() fills from a configuration
 * dictionary and the getters read back. Each integer setting is converted with
 * Configurable.INTEGER and httpContext with Configurable.STRING, and each conversion is given its
 * static default as the fallback value. A null dictionary resets all six settings to their
 * defaults. Until updated() first runs, the integer fields hold 0 and httpContext holds null,
 * because these are Java's default field values.
 */
package com.zalnoren.mbs.impl.services.websockets.osgi.configurations;

import com.zalnoren.mbs.impl.services.websockets.util.Constants;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Implementation of the WebSocket Server configuration.
 * <p/>
 *
 */
public class WebSocketsServerConfigurationImpl implements ManagedService, WebSocketsServerConfiguration {

    /**
     * Backing field for the getter of the same name, written only inside updated().
     */
    private int pingWaitingTime;

    /**
     * The static defaults equal the deflt values in the interface annotations: 30, 7, 20, 50, 20
     * and Constants.DEFAULT_HTTP_CONTEXT.
     */
    private static int pingWaitingTimeDefault = 30;

    private int cleanerTime;

    private static int cleanerTimeDefault = 7;

    private int lastRemovedCount;

    private static int lastRemovedCountDefault = 20;

    private int maxConnection;

    private static int maxConnectionDefault = 50;

    private int maxConnectionPerWebApplication;

    private static int maxConnectionPerWebApplicationDefault = 20;

    private String httpContext;

    private static String httpContextDefault = Constants.DEFAULT_HTTP_CONTEXT;

    /**
     * {@inheritDoc}
     */
    public void updated(Dictionary properties) throws ConfigurationException {
        // When no configuration is stored, properties is null and the else branch restores every
        // default.
        if (properties != null) {
            // Each key is the same as its getter's name. The converter receives the matching
            // default, for example 30 for pingWaitingTime, as its fallback.
            Object pingWaitingTimeObject = Configurable.get("pingWaitingTime", properties, true);
            int pingWaitingTimeValue = Configurable.INTEGER
                            .convert(pingWaitingTimeObject, new Integer(pingWaitingTimeDefault)).intValue();

            Object cleanerTimeObject = Configurable.get("cleanerTime", properties, true);
            int cleanerTimeValue = Configurable.INTEGER
                            .convert(cleanerTimeObject, new Integer(cleanerTimeDefault)).intValue();

            Object lastRemovedCountObject = Configurable.get("lastRemovedCount", properties, true);
            int lastRemovedCountValue = Configurable.INTEGER
                            .convert(lastRemovedCountObject, new Integer(lastRemovedCountDefault)).intValue();

            Object maxConnectionObject = Configurable.get("maxConnection", properties, true);
            int maxConnectionValue = Configurable.INTEGER
                            .convert(maxConnectionObject, new Integer(maxConnectionDefault)).intValue();

            Object maxConnectionPerWebApplicationObject = Configurable.get("maxConnectionPerWebApplication", properties, true);
            int maxConnectionPerWebApplicationValue = Configurable.INTEGER
                            .convert(maxConnectionPerWebApplicationObject, new Integer(maxConnectionPerWebApplicationDefault)).intValue();

            // This uses the shared Constants.HTTP_CONTEXT key, which is the key the configuration
            // handler reads to detect a context change.
            Object httpContextObject = Configurable.get(Constants.HTTP_CONTEXT, properties, true);
            String httpContextValue = Configurable.STRING
                            .convert(httpContextObject, httpContextDefault);

            // Every value is converted before any field is assigned. If a conversion throws, none
            // of the six fields changes.
            pingWaitingTime = pingWaitingTimeValue;
            cleanerTime = cleanerTimeValue;
            lastRemovedCount = lastRemovedCountValue;
            maxConnection = maxConnectionValue;
            maxConnectionPerWebApplication = maxConnectionPerWebApplicationValue;
            httpContext = httpContextValue;

        } else {

            // The fallback is the class defaults, not the last applied values, so earlier settings
            // are discarded.
            pingWaitingTime = pingWaitingTimeDefault;
            cleanerTime = cleanerTimeDefault;
            lastRemovedCount = lastRemovedCountDefault;
            maxConnection = maxConnectionDefault;
            maxConnectionPerWebApplication = maxConnectionPerWebApplicationDefault;
            httpContext = httpContextDefault;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int pingWaitingTime() {

        return pingWaitingTime;
    }

    /**
     * {@inheritDoc}
     */
    public int cleanerTime() {

        return cleanerTime;
    }

    /**
     * {@inheritDoc}
     */
    public int lastRemovedCount() {

        return lastRemovedCount;
    }

    /**
     * {@inheritDoc}
     */
    public int maxConnection() {

        return maxConnection;
    }

    /**
     * {@inheritDoc}
     */
    public int maxConnectionPerWebApplication() {

        return maxConnectionPerWebApplication;
    }

    /**
     * {@inheritDoc}
     */
    public String httpContext() {

        return httpContext;
    }
}
