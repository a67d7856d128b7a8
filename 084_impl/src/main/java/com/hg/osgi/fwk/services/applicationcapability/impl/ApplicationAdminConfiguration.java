/*
 * Declares the metatype configuration of the application admin component: a prefix for system
 * property names and a switch that turns publishing of application versions as system properties
 * on or off.
 */
package com.hg.osgi.fwk.services.applicationcapability.impl;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "Storage provider configuration", description = "Configuration of a storage provider service")
public @interface ApplicationAdminConfiguration {
    /**
     * Prepended to the application name to form each version property key, so an application named
     * Portal gets the key prefix plus Portal.
     */
    @AttributeDefinition(name = "System Property prefix", description = "The system prefix property used to expose software versions.")
    String systemPropertyPrefix() default "prm.platform.capability.software.version.";

    @AttributeDefinition(name = "Enable version properties", description = "True the version has to be exposed as properties, false otherwise.")
    boolean enableVersionProperties() default true;
}
