/*
 * Declares the metatype configuration for the bundle factory under a fixed PID, with one optional
 * filter attribute, empty by default, that selects which bundles are exposed as functional items;
 * as a ManagedService it receives configuration updates.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.bundle;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

@Meta.OCD(name = "Things Agent Bundle Factory",
        id = BundleFactoryConfiguration.PID,
        description = "This is the configuration for the Things Agent Bundle Factory.")
public interface BundleFactoryConfiguration extends ManagedService {
    String PID = "com.zalnoren.mbs.things.agent.items.osgi.bundle.pid";
    /**
     * Its value matches the name of the filter() attribute below.
     */
    String FILTER_PROPERTY_ID = "filter";

    @Meta.AD(
            required = false,
            deflt = "",
            name = "Filter",
            description = "A bundle filter. Used to determine which bundles will be represented as functional items.")
    String filter();
}
