package com.zalnoren.mbs.impl.services.da.xml.mapping.config.bundle.handling;

/**
 * Utility class to group the manifest constants used when parsing JAR's manifests. 
 */
class ManifestConstants {
	/** Utility class should not be instantiated.*/
	private ManifestConstants() {
		// Throwing here also blocks reflective instantiation, not just ordinary construction.
		throw new UnsupportedOperationException("Utility classes cannot be instantiated");
	}
	
	/** Mapping configuration manifest header name.*/
	public final static String HEADER_CONFIG = "DAMappingConfig";
	/** Name attribute.*/
	public final static String NAME = "xml";
	/** Mapping configuration version attribute.*/
	public final static String VERSION = "version";
}
