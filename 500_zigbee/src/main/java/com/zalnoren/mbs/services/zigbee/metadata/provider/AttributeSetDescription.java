package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface describes attribute with set data type that is homogeneous
 * list of same data type.
 */
@ProviderType
public interface AttributeSetDescription extends AttributeDescription {

	/**
	 * Returns the description of the sequence entry in the attribute set.
	 *
	 * @return the description of the sequence items
	 */
	public AttributeDescription getAttributeEntry();
}
