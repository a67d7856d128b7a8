/*
 * Holds EZSP status codes and maps some of them to text; the private constructor keeps the class
 * from being instantiated.
 */
package com.zalnoren.mbs.services.zigbee.ember;

/**
 * Status enumeration
 * 
 */
@SuppressWarnings("javadoc")
public final class EmberStatusEnumeration {
	public static final int EMBER_SUCCESS = 0x00;
	public static final int EMBER_DELIVERY_FAILED = 0x66;
	public static final int EMBER_NETWORK_UP = 0x90;
	public static final int EMBER_NETWORK_DOWN = 0x91;
	public static final int EMBER_NOT_JOINED = 0x93;
	public static final int EMBER_INVALID_CALL = 0x70;
	public static final int EMBER_INVALID_VALUE = 0x36;
	public static final int EMBER_INVALID_ID = 0x37;
	public static final int EZSP_ERROR_INVALID_CALL = 0x38;
	public static final int EZSP_SPI_WAITING_FOR_RESPONSE = 0x19;

	public static final byte ZIGBEE_DEVICE_NOT_FOUND = (byte) 0x81;

	private EmberStatusEnumeration() {
	}

	public static final byte[] EMBER_NULL_NODE_ID = new byte[] { (byte) 0xFF,
			(byte) 0xFF };

	/**
	 * Only the low byte is matched, so 0x190 and the byte -112 both give "Network Up". An
	 * unmatched code such as 0x36 prints the original argument in decimal, as "Unknown : 54".
	 */
	public static String statusToString(int status) {
		switch (status & 0xff) {
		case EMBER_SUCCESS:
			return "Success";
		case EMBER_DELIVERY_FAILED:
			return "Delivery Failure";
		case EMBER_INVALID_CALL:
			return "Invalid call";
		case EMBER_NETWORK_UP:
			return "Network Up";
		case EMBER_NOT_JOINED:
			return "Not joined";
		default:
			return "Unknown : " + status;
		}
	}
}
