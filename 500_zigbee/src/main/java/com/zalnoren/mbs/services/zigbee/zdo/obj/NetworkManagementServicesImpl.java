/*
 * Builds the request payloads of the network management commands and turns received Mgmt_Lqi and
 * Mgmt_Bind response payloads into response objects. All callers share the one instance that
 * getInstance creates on its first call.
 */
package com.zalnoren.mbs.services.zigbee.zdo.obj;

import java.io.IOException;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.MgmtBindResponse;
import com.zalnoren.mbs.services.zigbee.zdo.MgmtLqiResponse;
import com.zalnoren.mbs.services.zigbee.zdo.NetworkManagementServices;

/**
 * The network management services, one shared instance (it keeps no state).
 */
public class NetworkManagementServicesImpl implements NetworkManagementServices {

	private static NetworkManagementServices instance;

	/**
	 * Synchronized so that two threads making the first call at once cannot each create an
	 * instance.
	 */
	public static synchronized NetworkManagementServices getInstance() {
		if (instance == null) {
			instance = new NetworkManagementServicesImpl();
		}
		return instance;
	}

	public byte[] getMgmt_Lqi_Req_Payload(int startIndex) {
		// The cast keeps only the low 8 bits, so a start index of 256 is sent as 0.
		return new byte[] { (byte) startIndex };
	}

	public byte[] getMgmt_Bind_Req_Payload(int startIndex) {
		return new byte[] { (byte) startIndex };
	}

	public byte[] getMgmt_Leave_Req(byte[] ieeeAddress, boolean removeChildren, boolean rejoin) {
		byte[] payload = new byte[9];
		ByteUtils.invert(ieeeAddress, 0, payload, 0, 8);
		// Bit 6 carries the remove-children flag and bit 7 the rejoin flag, so both true gives
		// 0xC0 and both false gives 0.
		payload[8] = (byte) ((removeChildren ? 0x40 : 0) | (rejoin ? 0x80 : 0));
		return payload;
	}

	public byte[] getMgmt_Permit_Joining_Req_Payload(int duration, boolean tcSignificance) {
		return new byte[] { (byte) duration, (byte) (tcSignificance ? 1 : 0) };
	}

	public MgmtLqiResponse parse_Mgmt_lqi_rsp(byte[] payload) {
		return new MgmtLqiResponseImpl(payload, 0);
	}

	public MgmtBindResponse parse_Mgmt_Bind_rsp(byte[] payload) throws IOException {
		return new MgmtBindResponseImpl(payload);
	}
}
