/*
 * Declares the metatype configuration of the file-system storage provider, whose single attribute
 * names the resources folder relative to the directory the framework runs from.
 */
package com.hg.osgi.fwk.management.resources.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "Storage provider configuration", description = "Configuration of a storage provider service")
public @interface StorageProviderConfig {

	/**
	 * Used as the attribute default when no configuration sets resourcesFolder.
	 */
	public static final String RESOURCES_DEFAULT_FORLDER = "./resources";
	
	@AttributeDefinition(name = "Resource folder", description = "Determines the resources folder name, as a relative path from the framework executing folder")
	String resourcesFolder() default RESOURCES_DEFAULT_FORLDER;

}
