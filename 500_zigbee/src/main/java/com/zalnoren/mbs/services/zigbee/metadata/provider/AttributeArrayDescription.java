package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface describes attribute with fixed structure of the
 * data type specified by the attribute entry description.
 */
@ProviderType
public interface AttributeArrayDescription extends AttributeDescription {

	/**
	 * Returns the description of the sequence entry in the attribute array.
	 *
	 * @return the description of the sequence items
	 */
	public AttributeDescription getAttributeEntry();
}
