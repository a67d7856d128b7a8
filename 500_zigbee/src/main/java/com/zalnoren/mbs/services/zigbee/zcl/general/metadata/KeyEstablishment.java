/*
 * Gives the Key Establishment cluster number, its one attribute and its command codes. Each
 * request shares its value with its response (0x0000 to 0x0002), so the direction of the frame
 * decides which name applies. TERMINATE_KEY_ESTABLISHMENT alone has no paired name.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface KeyEstablishment
{
	public static final int	ID				= 0x0800;

	// Attributes IDs
	public static final int	KEY_ESTABLISHMENT_SUITE	= 0x0000;

	// Command IDs for the Key Establishment Cluster
	public static final int	INITIATE_KEY_ESTABLISHMENT_REQUEST	= 0x0000;
	public static final int	INITIATE_KEY_ESTABLISHMENT_RESPONSE	= 0x0000;

	public static final int	EPHEMERAL_DATA_REQUEST	= 0x0001;
	public static final int	EPHEMERAL_DATA_RESPONSE = 0x0001;

	public static final int	CONFIRM_KEY_REQUEST	= 0x0002;
	public static final int	CONFIRM_KEY_RESPONSE = 0x0002;

	public static final int	TERMINATE_KEY_ESTABLISHMENT	= 0x0003;
}
