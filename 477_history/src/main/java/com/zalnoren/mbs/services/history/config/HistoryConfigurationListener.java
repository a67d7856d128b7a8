package com.zalnoren.mbs.services.history.config;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * {@link HistoryConfigurationListener} is used when some operation on configurations happens.
 * The services are registered with the service property {@value #FILTER}, which is set to a valid LDAP filter string.
 * The {@link HistoryConfigurationListener} is called if the filter matches the configuration id and group.
 */
@ConsumerType
public interface HistoryConfigurationListener {

    /**
     * Defines the filter for listener service properties.
     */
    String FILTER = "filter";

    /**
     * This method is called when a configuration is added.
     * @param configuration the added configuration.
     */
    void configurationAdded(HistoryConfiguration configuration);

    /**
     * This method is called when a configuration is updated.
     * @param configuration the updated configuration.
     */
    void configurationUpdated(HistoryConfiguration configuration);

    /**
     * This method is called when a configuration is removed.
     * @param configurationId the configuration id of the removed configuration.
     */
    void configurationRemoved(String configurationId);
}
