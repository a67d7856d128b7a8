package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import java.util.Map;

import org.osgi.framework.Version;

/**
 * Provides access to metadata for a file; this metadata contains the file version and additional metadata.
 */
public interface FileMetadata {

    ///////////////////
    // public methods
    ///////////////////

	/**
	 * Provides access to the version of the file to which this metadata belongs.
	 *
	 * @return The version of the file to which this metadata belongs.
	 */
	public Version getFileVersion ();

	/**
	 * Provides access to the additional metadata for the file to which this metadata belongs.
	 *
	 * @return The additional metadata for the file to which this metadata belongs.
	 */
	public Map <String, Object> getAdditionalMetadata ();
}
