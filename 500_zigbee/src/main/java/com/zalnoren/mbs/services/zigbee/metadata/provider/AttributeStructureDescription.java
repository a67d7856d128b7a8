package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface describes attribute with structure data type that
 * is possibly heterogeneous list of different entries.
 */
@ProviderType
public interface AttributeStructureDescription extends AttributeDescription {

	/**
	 * Returns the descriptions of the attribute entries if any.
	 *
	 * @return descriptions of the attribute items or <code>null</code> if no
	 * 		   structure item descriptions are found
	 */
	public AttributeDescription[] getAttributeEntries();
}
