/*
 * Gives the Identify cluster number, its one attribute and its command codes; IDENTIFY_ATTRIBUTE,
 * IDENTIFY_COMMAND and IDENTIFY_QUERY_RSP all equal 0x0000 and are told apart only by kind and
 * direction.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface Identify
{
	public static final int	ID				= 0x0003;

	// Attributes
	public static final int		IDENTIFY_ATTRIBUTE				= 0x0000;

	// Commands
	public static final int	IDENTIFY_COMMAND	= 0x0000;					// FromClient
	public static final int	IDENTIFY_QUERY	= 0x0001;								// FromClient
	public static final int	TRIGER_EFFECT	= 0x0040;								// FromClient

	public static final int IDENTIFY_QUERY_RSP	= 0x0000;						// ToClient
}
