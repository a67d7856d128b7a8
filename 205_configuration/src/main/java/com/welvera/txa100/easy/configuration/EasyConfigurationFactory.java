/*
 * Hands out one accessor for each configuration kind (channels, coupler, links, products and
 * relearning), plus a collection of the configurations that support id caching.
 */
package com.welvera.txa100.easy.configuration;

import java.util.Collection;

public interface EasyConfigurationFactory {

    ChannelConfiguration getChannelConfiguration();

    CouplerConfigurationPersistence getCouplerConfiguration();

    LinkConfiguration getLinkConfiguration();

    ProductConfiguration getProductConfiguration();

    RelearningConfiguration getRelearningConfiguration();

    /**
     * @return the configurations that keep cached entity ids
     */
    Collection<ConfigurationWithCaching<?>> getConfigurationsWithCaching();
}
