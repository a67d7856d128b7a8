package com.zalnoren.mbs.services.zigbee.zdo;

import java.io.IOException;

/**
 * The ZDO network management services: build the payloads of Mgmt_Lqi, Mgmt_Bind, Mgmt_Leave and
 * Mgmt_Permit_Joining requests and parse the Mgmt_Lqi and Mgmt_Bind responses.
 */
public interface NetworkManagementServices {

	/**
	 * startIndex is the first table entry wanted; to page through the table, raise it by the
	 * entries already received.
	 */
	byte[] getMgmt_Lqi_Req_Payload(int startIndex);

	/**
	 * startIndex pages through the binding table as for the Mgmt_Lqi request.
	 */
	byte[] getMgmt_Bind_Req_Payload(int startIndex);

	/**
	 * @param ieeeAddress the address of the device to leave, most significant byte first
	 */
	byte[] getMgmt_Leave_Req(byte[] ieeeAddress, boolean removeChildren, boolean rejoin);

	/**
	 * @param duration seconds to permit joining (0 stops, 255 for ever)
	 * @param tcSignificance whether the trust center is to apply it too
	 */
	byte[] getMgmt_Permit_Joining_Req_Payload(int duration, boolean tcSignificance);

	/**
	 * The payload is read from its first byte.
	 */
	MgmtLqiResponse parse_Mgmt_lqi_rsp(byte[] payload);

	MgmtBindResponse parse_Mgmt_Bind_rsp(byte[] payload) throws IOException;
}
