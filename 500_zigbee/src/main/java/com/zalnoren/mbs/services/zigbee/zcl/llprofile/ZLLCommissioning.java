/*
 * Holds the Light Link commissioning cluster id and its command ids as compile-time int constants.
 * Java inlines these into callers, so changing a value means rebuilding every bundle that reads
 * it.
 */
package com.zalnoren.mbs.services.zigbee.zcl.llprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * zll commissioning cluster
 *
 */
@ProviderType
public interface ZLLCommissioning {

	/**
	 * zll commissioning id
	 */
	int ID = 0x1000;

	int SCAN_REQUEST = 0x0;
	int SCAN_RESPONSE = 0x1;
	int DEVICE_INFORMATION_REQUEST = 0x2;
	int DEVICE_INFORMATION_RESPONSE = 0x3;
	int IDENTIFY_REQUEST = 0x6;
	int RESET_TO_FACTORY_NEW_REQUEST = 0x7;
	int NETWORK_START_REQUEST = 0x10;
	int NETWORK_START_RESPONSE = 0x11;
	int NETWORK_JOIN_ROUTER_REQUEST = 0x12;
	int NETWORK_JOIN_ROUTER_RESPONSE = 0x13;
	int NETWORK_JOIN_END_DEVICE_REQUEST = 0x14;
	int NETWORK_JOIN_END_DEVICE_RESPONSE = 0x15;
	int NETWORK_UPDATE_REQUEST = 0x16;
	/**
	 * The request and response ids share 0x41 and 0x42, so only the frame direction tells them
	 * apart.
	 */
	int GET_GROUP_IDENTIFIERS_REQUEST = 0x41;
	int GET_ENDPOINT_LIST_REQUES = 0x42;
	int ENDPOINT_INFORMATION = 0x40;
	int GET_GROUP_IDENTIFIERS_RESPONSE = 0x41;
	int GET_ENDPOINT_LIST_RESPONSE = 0x42;

}
