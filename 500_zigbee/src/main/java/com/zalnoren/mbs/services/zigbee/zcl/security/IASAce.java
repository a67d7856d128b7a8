/*
 * Holds the IAS ACE cluster id and two command id sets, each numbered upward from 0x00.
 */
package com.zalnoren.mbs.services.zigbee.zcl.security;

import org.osgi.annotation.versioning.ProviderType;

/**
 * IASAce cluster
 *
 */
@ProviderType
public interface IASAce {

	int ID = 0x0501;

	/**
	 * Request ids run from 0x00 to 0x09 with no gaps.
	 */
	int ARM = 0x00;
	int BYPASS = 0x01;
	int EMERGENCY = 0x02;
	int FIRE = 0x03;
	int PANIC = 0x04;
	int GET_ZONE_ID_MAP = 0x05;
	int GET_ZONE_INFORMATION = 0x06;
	int GET_PANEL_STATUS = 0x07;
	int GET_BYPASSED_ZONE_LIST = 0x08;
	int GET_ZONE_STATUS = 0x09;

	/**
	 * These ids restart at 0x00 and overlap the request ids above, so the frame direction decides
	 * which name a received value means.
	 */
	int ARM_RSP = 0x00;
	int GET_ZONE_ID_MAP_RSP = 0x01;
	int GET_ZONE_INFORMATION_RSP = 0x02;
	int ZONE_STATUS_CHANGED = 0x03;
	int PANEL_STATUS_CHANGED = 0x04;
	int GET_PANEL_STATUS_RSP = 0x05;
	int SET_BYPASSED_ZONE_LIST = 0x06;
	int BYPASS_RSP = 0x07;
	int GET_ZONE_STATUS_RSP = 0x08;

}
