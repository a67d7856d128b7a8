package com.zalnoren.mbs.services.zigbee.metadata.provider;

import java.util.Enumeration;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface describes attributes with enumerated values. The matching
 * between values and named enumeration constants are provided by
 * <code>getEnumeratedKeys</code> or by <code>getEnumeratedRangeKeys</code>.
 *
 * @see AttributeDescription#getType
 * @see ZCLDataTypes#isEnum
 */
@ProviderType
public interface AttributeEnumerationDescription extends AttributeDescription {

	/**
	 * Returns the descriptions of an enumeration attribute.
	 *
	 * @return enumeration attribute descriptions
	 */
	public Enumeration getEnumeratedKeys();

	/**
	 * Returns the enumeration range descriptions of an enumeration attribute.
	 *
	 * @return enumeration attribute descriptions
	 */
	public Enumeration getEnumeratedRangeKeys();

	/**
	 * Returns the label for an enumerated value.
	 *
	 * @param key
	 *            enumeration key, which can be object. This can be Long or
	 *            Integer
	 * @return the label for the value specified by the key
	 */
	public String getLabel(Object key);
}
