/*
 * Declares the OSGi metatype configuration for homeitems, with two integer attributes: the maximum
 * number of HomeItemGroups and the maximum topology depth.
 */
package com.welvera.domovea.homeitems.services.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(
    name = "Homeitems Configuration",
    description = "Configuration for homeitems in Domovea"
)
public @interface HomeitemsConfig {
    /**
     * These constants are the attribute defaults: 100 groups and 4 topology levels.
     */
    int MAXIMUM_NUMBER_HOMEITEM_GROUPS = 100;
    int MAXIMUM_TOPOLOGY_LEVEL = 4;
    
    @AttributeDefinition(
        name = "Maximum number of HomeitemGroups",
        description = "Determines the maximum number of HomeitemGroups."
    )
    int maximumNumberHomeitemGroups() default MAXIMUM_NUMBER_HOMEITEM_GROUPS;
    
    @AttributeDefinition(
            name = "Maximum number of level in topology",
            description = "Determines the maximum number of level in HomeItemGroups topology."
        )
        int maximumTopologyLevel() default MAXIMUM_TOPOLOGY_LEVEL;
}
