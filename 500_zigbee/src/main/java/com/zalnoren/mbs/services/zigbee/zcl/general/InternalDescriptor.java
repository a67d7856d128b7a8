package com.zalnoren.mbs.services.zigbee.zcl.general;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Since ZCL does not provide native type descriptors for OCTET STRING and
 * CHARACTER STRING, implementations must specify descriptors.
 * Generally, these descriptors must specify a string-encoding scheme for char
 * array type. Most likely scheme will be UTF-* or ASCII encoding.
 * The descriptor of a char array type (a character string or octet string) must
 * be represented in the data presentation layer as a DomainObject.
 * 
 */

@ProviderType
public interface InternalDescriptor {
	/**
	 * @return the encoding that should be used to create an octet string. Can be
	 *  <code>UTF-8</code>, <code>UTF-16LE</code>, <code>UTF-16BE</code> or
	 *  <code>UTF-16</code>
	 */
	String getOctetStringEncoding();
	
	/**
	 * @return the encoding that should be used to create a character string. Can be
	 * <code>US-ASCII</code>, <code>ISO-8859-1</code>
	 */
	String getCharStringEncoding();
}
