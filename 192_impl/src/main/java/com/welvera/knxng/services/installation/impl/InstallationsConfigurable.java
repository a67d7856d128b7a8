package com.welvera.knxng.services.installation.impl;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * The configurable "Installations" of the config tree, where the installation handler stores one
 * node per installation. It is not the data of one installation, so it carries no installation
 * configuration flag.
 */
@Component(immediate = true)
@Service
@Property(name = "configurable_type", value = InstallationsConfigurable.TYPE)
public class InstallationsConfigurable extends BaseConfigurable {

    /**
     * Serves both as the configurable's name and as its configurable_type service property.
     */
    public static final String TYPE = "Installations";

    public InstallationsConfigurable() {
        super(TYPE);
    }
}
