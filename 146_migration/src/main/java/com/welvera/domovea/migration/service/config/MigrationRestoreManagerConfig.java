/*
 * Defines an OSGi metatype configuration with one attribute, the migration folder, whose default
 * is a relative path.
 */
package com.welvera.domovea.migration.service.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(
    name = "Migration Restore Manager Configuration", 
    description = "Configuration for Migration Restore Manager in Domovea"
)
public @interface MigrationRestoreManagerConfig
{
	
	/**
	 * The description says the path is resolved from the folder the framework runs in; the default
	 * ends with a path separator.
	 */
	@AttributeDefinition(
        name = "Migration folder",
        description = "Determines the migration folder name, as a relative path from the framework executing folder " 
                + "(eg: mbs-iot-sdk\\runtime\\osgi\\bin\\vms\\jdk)"
    )
    String getMigrationFolder() default "./migration/";
	
}
