/*
 * Gives access to the single coupler configuration, along with the id-caching hooks of
 * ConfigurationWithCaching.
 */
package com.welvera.txa100.easy.configuration;

import com.welvera.easy.dao.coupler.model.CouplerConfiguration;

public interface CouplerConfigurationPersistence extends ConfigurationWithCaching<CouplerConfiguration> {

    CouplerConfiguration getConfiguration();

}
