/*
 * Gives the OTA Upgrade cluster number, attribute IDs 0x0000 to 0x000a with no gaps, and its
 * command codes. Unlike most clusters here, received and generated commands do not share values.
 * The received codes 0x01, 0x03, 0x04, 0x06 and 0x08 and the generated codes 0x00, 0x02, 0x05,
 * 0x07 and 0x09 together cover 0x00 to 0x09 once each, so the code alone names the command.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface OTAUpgrade
{
	public static final int	ID				= 0x0019;

	// Attributes
	public static final int	UPGRADE_SERVER_ID			= 0x0000;
	public static final int	FILE_OFFSET					= 0x0001;
	public static final int	CURRENT_FILE_VERSION			= 0x0002;
	public static final int	CURRENT_ZIGBEE_STACK_VERSION	= 0x0003;
	public static final int	DOWNLOADED_FILE_VERSION			= 0x0004;
	public static final int	DOWNLOADED_ZIGBEE_STACK_VERSION	= 0x0005;
	public static final int	IMAGE_UPGRADE_STATUS			= 0x0006;
	public static final int	MANUFACTURER_ID					= 0x0007;
	public static final int	IMAGE_TYPE_ID					= 0x0008;
	public static final int	MINIMUM_BLOCK_PERIOD			= 0x0009;
	public static final int	IMAGE_STAMP						= 0x000a;
	
	// Commands
	// Fields for command received
	public static final int QUERY_NEXT_IMAGE_REQUEST = 0x01;
 	/**
 	 * Between the received codes lie the generated ones below; for example,
 	 * QUERY_NEXT_IMAGE_REQUEST (0x01) is followed by QUERY_NEXT_IMAGE_RESPONSE (0x02).
 	 */
 	public static final int IMAGE_BLOCK_REQUEST = 0x03;
 	public static final int IMAGE_PAGE_REQUEST = 0x04;
 	public static final int UPGDARE_END_REQUEST = 0x06;
 	public static final int QUERY_SPECIFIC_FILE_REQUEST = 0x08;
	
	// Fields for command generated
	public static final int IMAGE_NOTIFY = 0x00;
	public static final int QUERY_NEXT_IMAGE_RESPONSE = 0x02;
	public static final int IMAGE_BLOCK_RESPONSE = 0x05;
	public static final int UPGRADE_END_RESPONSE = 0x07;
	public static final int QUERY_SPECIFIC_FILE_RESPONSE = 0x09;
}
