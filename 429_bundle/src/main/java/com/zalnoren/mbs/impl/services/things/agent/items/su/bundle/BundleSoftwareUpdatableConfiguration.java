/*
 * Declares the metadata-annotated configuration stored under PID for the bundle software
 * updatable, with one optional filter attribute that defaults to empty and is stored under the key
 * FILTER_PROPERTY_ID.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

/**
 * Configuration interface for {@link BundleSoftwareUpdatable}.
 */
@Meta.OCD(name = "Things Agent Bundle Software Updatable", id = BundleSoftwareUpdatableConfiguration.PID, description = "This is the configuration for the Bundle Software Updatable.")
public interface BundleSoftwareUpdatableConfiguration {
    final String PID = "com.zalnoren.mbs.things.agent.items.su.bundle.pid";
    /**
     * Property key that BundleSoftwareUpdatableImpl.setFilter writes the filter string under,
     * inside the configuration identified by PID.
     */
    final String FILTER_PROPERTY_ID = "filter";

    @Meta.AD(description = "A bundle filter. Used to determine which bundles will be included as installed dependencies.", name = "Filter", deflt = "", required = false)
    String filter();

}
