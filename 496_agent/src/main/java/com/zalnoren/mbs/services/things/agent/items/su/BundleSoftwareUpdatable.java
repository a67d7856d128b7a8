package com.zalnoren.mbs.services.things.agent.items.su;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.things.agent.annotations.Definition;

import java.io.IOException;

/**
 * Functional Item that is an extension of the SoftwareUpdatable for OSGi bundles
 */
@Item
@Name("BundleSoftwareUpdatable")
@Description("Functional Item which is an extension of the SoftwareUpdatable interface " + "for dealing especially with OSGi bundles.")
@Version("1.0.0")
@Definition(name = "BundleSoftwareUpdatable", version = "1.0.0", namespace = "com.bosch.iot.suite.edge.services")
public interface BundleSoftwareUpdatable extends SoftwareUpdatable {

    /**
     * The constant for the OSGi bundle module type
     */
    String MODULE_TYPE_BUNDLE = "osgi:bundle";

    /**
     * The name of the property that defines the filter used for selecting the managed dependencies.
     */
    @Property(access = "RWE")
    @Description("Filter used to determine which bundles will be reported as installed dependencies.")
    String PROPERTY_FILTER = "filter";

    /**
     * Gets the filter used to determine which bundles will be reported as installed dependencies.
     *
     * @return a string representing the resource filter.
     */
    String getFilter();


    /**
     * Update the filter used to determine which bundles will be reported as installed dependencies.
     *
     * @param filter the new value for the filter
     * @throws IOException if the filter cannot be stored successfully
     */
    void setFilter(@Description("A string representing the bundle filter.") String filter) throws IOException;

}
