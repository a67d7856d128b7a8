package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The status codes of ZDO responses, as the ZigBee specification numbers them, and their names.
 */
public class ZDOStatusEnumeration {

	/**
	 * @param status a ZDO status code
	 * @return its name, or "UNKNOWN_STATUS_0x.." for a code the specification does not name
	 */
	public static String getString(int status) {
		// Codes not listed here, such as 0x87, take the unknown form.
		switch (status) {
		case 0x00:
			return "SUCCESS";
		case 0x80:
			return "INV_REQUESTTYPE";
		case 0x81:
			return "DEVICE_NOT_FOUND";
		case 0x82:
			return "INVALID_EP";
		case 0x83:
			return "NOT_ACTIVE";
		case 0x84:
			return "NOT_SUPPORTED";
		case 0x85:
			return "TIMEOUT";
		case 0x86:
			return "NO_MATCH";
		case 0x88:
			return "NO_ENTRY";
		case 0x89:
			return "NO_DESCRIPTOR";
		case 0x8A:
			return "INSUFFICIENT_SPACE";
		case 0x8B:
			return "NOT_PERMITTED";
		case 0x8C:
			return "TABLE_FULL";
		case 0x8D:
			return "NOT_AUTHORIZED";
		default:
			// No zero padding: 0x87 gives UNKNOWN_STATUS_0x87 and 5 gives UNKNOWN_STATUS_0x5.
			return "UNKNOWN_STATUS_0x" + Integer.toHexString(status).toUpperCase();
		}
	}
}
