package com.zalnoren.mbs.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface is used to get the presence of data.
 */
@ProviderType
public interface DependencyPresence extends DependencyDescription {

	/**
	 * Indicates if data is present.
	 *
	 * @param dependedAttrValues
	 *            is a valid map containing the names and corresponding values of all depended attributes.
	 * @return <code>true</code> if the entry is present, otherwise <code>false</code>
	 * @throws ZigBeeException
	 */
	public boolean isPresent(Map dependedAttrValues) throws ZigBeeException;
}
