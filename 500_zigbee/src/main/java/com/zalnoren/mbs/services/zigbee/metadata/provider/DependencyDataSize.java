package com.zalnoren.mbs.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface is used to get the size of the data.
 */
@ProviderType
public interface DependencyDataSize extends DependencyDescription {

	/**
	 * Returns the size of data in bytes.
	 *
	 * @param dependedAttributesValues
	 *            is a valid map containing the names and corresponding values of all depended attributes.
	 * @return the size of the data in bytes
	 * @throws ZigBeeException
	 */
	public int getDataSize(Map dependedAttributesValues) throws ZigBeeException;
}
