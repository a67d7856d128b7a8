package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface describes attribute with structure data type that
 * specifies the data type for each entry in the attribute bag but the
 * key and the size are not specified.
 */
@ProviderType
public interface AttributeBagDescription extends AttributeDescription {

	/**
	 * Returns the description of the sequence entry in the attribute bag.
	 *
	 * @return the description of the sequence items
	 */
	public AttributeDescription getAttributeEntry();
}
