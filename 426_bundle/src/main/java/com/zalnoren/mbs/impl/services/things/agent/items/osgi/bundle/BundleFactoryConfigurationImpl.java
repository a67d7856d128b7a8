/*
 * Keeps the bundle filter string read from a configuration dictionary. A null dictionary resets it
 * to the empty default. filter() returns whatever the last updated call stored, and null before
 * any update.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.bundle;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class BundleFactoryConfigurationImpl implements ManagedService, BundleFactoryConfiguration {
    private String filter;
    private static String filterDefault = "";

    @Override
    public void updated(Dictionary properties) throws ConfigurationException {
        if (properties != null) {
            Object filterValue = Configurable.get(BundleFactoryConfiguration.FILTER_PROPERTY_ID, properties, false);
            // The raw value is converted to a String, with filterDefault given as the fallback.
            String filterString = Configurable.STRING.convert(filterValue, filterDefault);
            this.filter = filterString;
        } else {
            this.filter = filterDefault;
        }
    }

    @Override
    public String filter() {
        return this.filter;
    }
}
