package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface describes command parameter with byte array type.
 */
@ProviderType
public interface ParameterBytesDescription extends ParameterDescription {

	/**
	 * Returns the size of the bytes.
	 *
	 * @return the size of the bytes
	 */
	public int getSize();

	/**
	 * Returns the default value of the bytes.
	 *
	 * @return the default value of the byte
	 */
	public byte[] getDefaultValue();
}
