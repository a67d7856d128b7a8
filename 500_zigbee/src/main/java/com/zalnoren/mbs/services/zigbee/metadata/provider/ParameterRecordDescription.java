package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface describes command parameter with structure data
 * type that is complex type composed with different items.
 */
@ProviderType
public interface ParameterRecordDescription extends ParameterDescription {

	/**
	 * Returns the descriptions of the command parameters if any.
	 * If no descriptions are found, an empty non-null array is returned.
	 * The array is never null.
	 *
	 * @return descriptions of the command parameters or an empty array if no descriptions are found
	 */
	public ParameterDescription[] getParameterItems();
}
