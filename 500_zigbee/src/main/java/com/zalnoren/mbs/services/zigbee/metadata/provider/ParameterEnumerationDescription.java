package com.zalnoren.mbs.services.zigbee.metadata.provider;

import java.util.Enumeration;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface describes parameters with enumerated values. The
 * matching between values and named enumeration constants are provided by
 * <code>getEnumeratedKeys</code> or by <code>getEnumeratedRangeKeys</code>.
 */
@ProviderType
public interface ParameterEnumerationDescription extends ParameterEntryDescription {

	/**
	 * Returns the enumerated descriptions of the parameter.
	 *
	 * @return enumeration parameter descriptions
	 */
	public Enumeration getEnumeratedKeys();

	/**
	 * Returns the enumeration range descriptions of the parameter.
	 *
	 * @return enumeration parameter descriptions
	 */
	public Enumeration getEnumeratedRangeKeys();

	/**
	 * Returns the label for an enumerated value.
	 *
	 * @param key
	 *            enumeration key, which can be Long or Integer
	 * @return the label for the value specified by the key or null if no such value is found
	 */
	public String getLabel(Object key);
}
