/*
 * Registers, as an immediately activated OSGi service, a BaseConfigurable named "Caching". This is
 * the configurable name CachingManagerImpl uses when it reads and deletes persisted cache entries.
 */
package com.hg.osgi.fwk.services.caching.impl;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service
@Properties({
        @Property(name = "configurable_type", value = "Caching"),
        @Property(name = "IS_INSTALLATION_CONFIGURATION", value = "1") })
public class CacheConfigurable extends BaseConfigurable {

    public CacheConfigurable() {
        super("Caching");
    }

}
