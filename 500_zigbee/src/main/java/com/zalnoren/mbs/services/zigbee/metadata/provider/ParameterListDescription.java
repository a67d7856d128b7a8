package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface describes command parameter with sequence data
 * type that is homogeneous list of same data type.
 */
@ProviderType
public interface ParameterListDescription extends ParameterDescription {

	/**
	 * Returns the size of the list in items.
	 *
	 * @return the size of the list
	 */
	public int getSize();

	/**
	 * Return the description of the sequence entry in the corresponding list.
	 *
	 * @return the description of the sequence items
	 */
	public ParameterDescription getParameterItem();
}
