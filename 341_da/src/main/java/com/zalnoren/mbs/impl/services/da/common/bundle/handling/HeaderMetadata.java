package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import java.util.Map;

import org.osgi.framework.Version;

/**
 * Provides access to metadata for a bundle manifest header.
 */
public interface HeaderMetadata {

    ///////////////////
    // public methods
    ///////////////////

	/**
	 * Provides access to the name for the header of this metadata.
	 *
	 * @return The name for the header of this metadata.
	 */
	public String getName ();

	/**
	 * Provides access to the version of the header of this metadata.
	 *
	 * @return The version of the header of this metadata.
	 */
	public Version getVersion ();

	/**
	 * Provides access to the extra attributes of the header of this metadata.
	 *
	 * @return The extra attributes of the header of this metadata.
	 */
	public Map <String, Object> getExtraAttributes ();
}
