package com.zalnoren.mbs.services.zigbee.metadata.fournoks;

import org.osgi.annotation.versioning.ProviderType;

/**
 * OnOff constants extension.
 */
@ProviderType
public interface OnOffExtension {
	
	/**
	 * Defines the attribute identifier of the reason attribute of the OnOff cluster
	 */
	public static final int STATUS_CHANGE_REASON = 0x1;

	/**
	 * Defines the manufacturer code of the On/Off cluster extension
	 */
	public static final int MANUFACTURER_CODE = 0x1071;

}
