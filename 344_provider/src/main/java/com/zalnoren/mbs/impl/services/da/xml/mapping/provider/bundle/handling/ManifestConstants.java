/*
 * Holds the manifest header name and the two attribute keys passed to the bundle handler's
 * metadata configuration; it cannot be instantiated.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.bundle.handling;

class ManifestConstants {

	public static final String HEADER_MAPPING = "DAMapping";
	public static final String VERSION = "version";
	public static final String NAME = "xml";
	
	private ManifestConstants() {
		throw new UnsupportedOperationException("Utility classes cannot be instantiated");
	}

}
