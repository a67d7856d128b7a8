package com.zalnoren.mbs.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface is used to get dependency data type description.
 */
@ProviderType
public interface DependencyDataType extends DependencyDescription {

	/**
	 * Returns the data type of the current attribute.
	 *
	 * @param dependedAttrValues
	 *            is a valid map containing the names and corresponding values of all depended attributes.
	 * @return the data type
	 * @throws ZigBeeException
	 */
	public int getDataType(Map dependedAttrValues) throws ZigBeeException;
}
