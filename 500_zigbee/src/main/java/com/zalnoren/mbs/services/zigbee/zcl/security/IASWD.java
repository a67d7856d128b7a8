/*
 * Holds the IAS WD cluster id, one attribute id and two command ids.
 */
package com.zalnoren.mbs.services.zigbee.zcl.security;

import org.osgi.annotation.versioning.ProviderType;

/**
 * IASWD cluster
 *
 */
@ProviderType
public interface IASWD {

	int ID = 0x0502;

	int MAX_DURATION = 0x0000;

	int START_WARNING = 0x00;
	int SQUAWK = 0x01;

}
