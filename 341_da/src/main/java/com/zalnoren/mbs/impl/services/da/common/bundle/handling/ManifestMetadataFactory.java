package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import java.util.Dictionary;
import java.util.Set;

/**
 * Factory creating metadata mapped from manifest headers, based on a given dictionary of headers.
 */
public interface ManifestMetadataFactory {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Creates metadata for the specified dictionary, containing manifest headers.
	 *
	 * @param dict Dictionary of metadata headers.
	 * @return New metadata.
	 * @throws MetadataException If not all entries needed for metadata creation are arranged within the given
	 *             dictionary or if metadata's values are wrong in some other way.
	 */
	public Set <HeaderMetadata> create (Dictionary <String, String> dict) throws MetadataException;
}
