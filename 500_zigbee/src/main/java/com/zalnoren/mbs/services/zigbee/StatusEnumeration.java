package com.zalnoren.mbs.services.zigbee;

/**
 * Defines the possible exceptional status codes for ZigBeeException.
 */
public class StatusEnumeration {
	/**
	 * Unknown exceptional status.
	 */
	public static final int UNKNOWN_STATUS = -1;
	/**
	 * No additional physical transmissions are allowed.
	 */
	public static final int TIMEOUT = -2;
	/**
	 * Occurs when a connection error is detected.
	 */
	public static final int COMMUNICATION_ERROR = -3;
	/**
	 * The operation completed successfully.
	 */
	public static final int SUCCESS = 0x00;
	
	
	/**
	 * Response payload is malformed.
	 */
	public static final int RSP_PAYLOAD_ERROR = -4;
	/**
	 * The device cannot be found in addressed networks.
	 */
	public static final int UNKNOWN_DEVICE = -5;
	/**
	 * No response received.
	 */
	public static final int NO_RESPONSE = -6;
	/**
	 * Discovery process is already in progress.
	 */
	public static final int DISCOVERY_IN_PROGRESS = -7;
	/**
	 * The connection is closed.
	 */
	public static final int CONNECTION_CLOSED = -8;
	/**
	 * The request is malformed.
	 */
	public static final int INVALID_REQUEST = -9;
	/**
	 * Indicates that there is not enough memory to complete the operation.
	 */
	public static final int RESOURCE_ERROR = -10;
	/**
	 * Indicates that an error has been detected on the ZigBee network.
	 */
	public static final int NETWORK_ERROR = -11;
	/**
	 * Indicates that an error is detected on the ZigBee coordinator which prevents further execution of the request.
	 * Usually this error is fatal.
	 */
	public static final int COORDINATOR_FAILURE = -12;
	/**
	 * There is no known route for the destination node.
	 */
	public static final int ROUTE_NOT_FOUND = -13;
	/**
	 * The operation is not supported either by the communication layer or by the technology used.
	 */
	public static final int UNSUPPORTED_OPERATION = -14;

	/**
	 * private constructor to avoid direct instantiation
	 */
	private StatusEnumeration() {
	}

	/**
	 * Returns the string representation of an int status code.
	 * 
	 * @param status
	 *            the integer representation of status code
	 * @return the string representation of the status
	 */
	public static String getString(int status) {
		// Maps a ZigBeeException status to its constant name. The error codes are negative, from
		// -1 to -14, and only SUCCESS is zero, so none of them can clash with a NWK status code,
		// which is never negative.
		switch (status) {
		case UNKNOWN_STATUS:
			return "UNKNOWN_STATUS";
		case TIMEOUT:
			return "TIMEOUT";
		case COMMUNICATION_ERROR:
			return "COMMUNICATION_ERROR";
		case SUCCESS:
			return "SUCCESS";
		case RSP_PAYLOAD_ERROR:
			return "RSP_PAYLOAD_ERROR";
		case UNKNOWN_DEVICE:
			return "UNKNOWN_DEVICE";
		case NO_RESPONSE:
			return "NO_RESPONSE";
		case DISCOVERY_IN_PROGRESS:
			return "DISCOVERY_IN_PROGRESS";
		case CONNECTION_CLOSED:
			return "CONNECTION_CLOSED";
		case INVALID_REQUEST:
			return "INVALID_REQUEST";
		case RESOURCE_ERROR:
			return "RESOURCE_ERROR";
		case NETWORK_ERROR:
			return "NETWORK_ERROR";
		case COORDINATOR_FAILURE:
			return "COORDINATOR_FAILURE";
		case ROUTE_NOT_FOUND:
			return "ROUTE_NOT_FOUND";
		case UNSUPPORTED_OPERATION:
			return "UNSUPPORTED_OPERATION";
		// Any value with no case, positive codes included, yields the fixed text "UNKNOWN" and the
		// number is lost. This differs from NWKStatusEnumeration.getString, which prints the
		// number instead.
		default:
			return "UNKNOWN";
		}
	}
}
