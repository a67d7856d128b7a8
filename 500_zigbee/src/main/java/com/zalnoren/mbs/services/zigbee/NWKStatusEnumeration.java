package com.zalnoren.mbs.services.zigbee;

/**
 * Defines the possible NWK status codes.
 */
public class NWKStatusEnumeration {
	/**
	 * Request has been executed successfully.
	 */
	public static final int SUCCESS = 0x00;
	/**
	 * Indicates if a request has been discarded since it has been presented with an invalid parameter.
	 */
	public static final int INVALID_PARAMETER = 0xc1;
	/**
	 * Indicates that an issued request is invalid in its execution context.
	 */
	public static final int INVALID_REQUEST = 0xc2;
	/**
	 * Indicates that a connec request has been refused by the ZigBee coordinator.
	 */
	public static final int NOT_PERMITED = 0xc3;
	/**
	 * Indicates a start-up failure.
	 */
	public static final int STARTUP_FAILURE = 0xc4;
	/**
	 * Indicates that a device ID conflict has been detected on the network.
	 */
	public static final int ALREADY_PRESENT = 0xc5;
	/**
	 * The connect notify, leave or update was synchronized with the the ZigBee coordinator. Indicates that frame
	 * counter failure was detected.
	 */
	public static final int SYNC_FAILURE = 0xc6;
	/**
	 * The ZigBee coordinator's neighbor table is used up.
	 */
	public static final int NEIGHBOR_TABLE_FULL = 0xc7;
	/**
	 * The device needs to rejoin the network with new address.
	 */
	public static final int UNKNOWN_DEVICE = 0xc8;
	/**
	 * Request failure because of unsupported attribute.
	 */
	public static final int UNSUPPORTED_ATTRIBUTE = 0xc9;
	/**
	 * Failed to set join status due to beaconing NoN permitted, failed to detect available networks.
	 */
	public static final int NO_NETWORKS = 0xca;
	/**
	 * Failure because the frame counter has reached its maximum value.
	 */
	public static final int MAX_FRM_COUNTER = 0xcc;
	/**
	 * NWK verification key, link key, etc. is not available.
	 */
	public static final int NO_KEY = 0xcd;
	/**
	 * Failure because of a badly processed security frame.
	 */
	public static final int BAD_CCM_OUTPUT = 0xce;
	/**
	 * The returned status is route discovery wile no route is available.
	 */
	public static final int NO_ROUTING_CAPACITY = 0xcf;
	/**
	 * Route discovery failure
	 */
	public static final int ROUTE_DISCOVERY_FAILED = 0xd0;
	/**
	 * Route error
	 */
	public static final int ROUTE_ERROR = 0xd1;
	/**
	 * The BT is full
	 */
	public static final int BT_TABLE_FULL = 0xd2;
	/**
	 * Frame is not buffered
	 */
	public static final int FRAME_NOT_BUFFERED = 0xd3;
	/**
	 * MAC or APS transaction expired
	 */
	public static final int TRANSACTION_EXPIRED = 0xf0;
	/**
	 * MAC or APS transaction overflow
	 */
	public static final int TRANSACTION_OVERFLOW = 0xf1;

	/**
	 * private constructor to avoid direct instantiation
	 */
	private NWKStatusEnumeration() {
	}

	/**
	 * Returns the string representation of an int status code.
	 * 
	 * @param status
	 *            the integer representation of NWK status code.
	 * @return the string representation of the status.
	 */
	public static String getString(int status) {
		// Maps a NWK status code to its constant name for logging. Codes with no case here, for
		// example 0xcb, come back as their decimal text, so 0xcb yields "203", not "UNKNOWN". The
		// case order does not follow the numeric order of the constants, so a new constant needs
		// its own case added by hand. Each case label must be a distinct compile-time constant, or
		// the switch will not compile.
		switch (status) {
		case SUCCESS:
			return "SUCCESS";
		case INVALID_PARAMETER:
			return "INVALID_PARAMETER";
		case INVALID_REQUEST:
			return "INVALID_REQUEST";
		case NOT_PERMITED:
			return "NOT_PERMITED";
		case STARTUP_FAILURE:
			return "STARTUP_FAILURE";
		case ALREADY_PRESENT:
			return "ALREADY_PRESENT";
		case SYNC_FAILURE:
			return "SYNC_FAILURE";
		case NEIGHBOR_TABLE_FULL:
			return "NEIGHBOR_TABLE_FULL";
		case UNKNOWN_DEVICE:
			return "UNKNOWN_DEVICE";
		case UNSUPPORTED_ATTRIBUTE:
			return "UNSUPPORTED_ATTRIBUTE";
		case NO_NETWORKS:
			return "NO_NETWORKS";
		case MAX_FRM_COUNTER:
			return "MAX_FRM_COUNTER";
		case NO_KEY:
			return "NO_KEY";
		case BAD_CCM_OUTPUT:
			return "BAD_CCM_OUTPUT";
		// TRANSACTION_EXPIRED and TRANSACTION_OVERFLOW use 0xf0 and 0xf1, well above the 0xc1 to
		// 0xd3 range, yet the switch dispatches on value alone, so their position among the cases
		// does not matter.
		case TRANSACTION_EXPIRED:
			return "TRANSACTION_EXPIRED";
		case TRANSACTION_OVERFLOW:
			return "TRANSACTION_OVERFLOW";
		case NO_ROUTING_CAPACITY:
			return "NO_ROUTING_CAPACITY";
		case ROUTE_DISCOVERY_FAILED:
			return "ROUTE_DISCOVERY_FAILED";
		case ROUTE_ERROR:
			return "ROUTE_ERROR";
		case BT_TABLE_FULL:
			return "BT_TABLE_FULL";
		case FRAME_NOT_BUFFERED:
			return "FRAME_NOT_BUFFERED";
		// An unmapped value is still printed as its number, so the raw status stays visible in
		// logs even when no name exists for it.
		default:
			return Integer.toString(status);
		}
	}
}
