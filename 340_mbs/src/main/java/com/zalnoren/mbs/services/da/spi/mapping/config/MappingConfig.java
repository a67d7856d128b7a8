package com.zalnoren.mbs.services.da.spi.mapping.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Filter;

/**
 * DA mapping configuration object. Used by third party countrollers to configure
 * the data mapping functionality of the framework. Mapping configurations can
 * be targeted to specific bridges with LDAP filters.
 *
 */
public class MappingConfig {

    private Filter filter;
    private Set<MappingConfigData> data;

    public MappingConfig(Filter filter, Set<MappingConfigData> data) {
        // A null or empty data set is rejected, so every config carries at least one data entry;
        // the filter may be null.
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("Mapping config data is 'null' or empty");
        }
        // The set is copied before wrapping, so later changes to the caller's set do not reach
        // this config and callers cannot modify it.
        this.data = Collections.unmodifiableSet(new HashSet<MappingConfigData>(data));
        this.filter = filter;
    }

    /**
     * Returns the configuration filter
     * 
     * @return the OSGi filter for the mapping config
     */
    public Filter getFilter() {
        return this.filter;
    }

    /**
     * Returns the {@link MappingConfigData} for the mapping config. Data objects
     * are used to hold information for specific DataMapping (i.e. for specific
     * combination of parameter values) 
     * 
     * @return set of the {@link MappingConfigData} objects
     */
    public Set<MappingConfigData> getData() {
        return this.data;
    }
}
