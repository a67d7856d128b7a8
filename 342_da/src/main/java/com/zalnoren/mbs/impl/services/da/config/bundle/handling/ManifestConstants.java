package com.zalnoren.mbs.impl.services.da.config.bundle.handling;

/**
 * ManifestConstants is a utility class that contain constants related with 
 * manifest headers.
 *
 */
class ManifestConstants {
	/** Header with Files paths, and versions.
	 * Format: fileName;version=version, fileName2;version=version */
	public static final String NAME = "xml";
	/** Header with default version*/
	public static final String VERSION = "version";
	/** Manifest header */
	public static final String HEADER = "DAConfig";

	/**
	 * Throws Exception if instantiated.
	 */
    private ManifestConstants() {
    	// Also stops reflective instantiation.
    	throw new UnsupportedOperationException("Utility classes cannot be instantiated");
    }
}
