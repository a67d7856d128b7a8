/*
 * Holds the messaging cluster id and two command id pairs that both use 0 and 1.
 */
package com.zalnoren.mbs.services.zigbee.zcl.seprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Messaging cluster
 *
 */
@ProviderType
public interface Messaging {

	/**
	 * Messaging id
	 */
	int ID = 0x0703;

	int DISPLAY_MESSAGE = 0x0000;
	int CANCEL_MESSAGE = 0x0001;

	int GET_LAST_MESSAGE = 0x0000;
	int MESSAGE_CONFIRMATION = 0x0001;

}
