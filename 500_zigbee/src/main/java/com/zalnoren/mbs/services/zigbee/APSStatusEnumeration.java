package com.zalnoren.mbs.services.zigbee;

/**
 * Status enumeration for the APS commands.
 * 
 */
public class APSStatusEnumeration {

	/** Indicates that an APS command was performed successfully. */
	public static final int SUCCESS = 0x00;

	/** Indicates that the APS command has been too large to be transmitted using only one frame. */
	public static final int ASDU_TOO_LONG = 0xA0;

	/**
	 * Indicates that the APS command could not be handled for reasons related to defragmentation and will be handled later by the NWK layer.
	 */
	public static final int DEFRAG_DEFERRED = 0xA1;

	/** Indicates that the APS command has failed due to source or destination end device not supporting defragmentation. */
	public static final int DEFRAG_UNSUPPORTED = 0xA2;

	/** Indicates that the APS command is not a valid command. */
	public static final int ILLEGAL_REQUEST = 0xA3;

	/** Indicates that an unbind request failed due to the requested binding link not existing in the binding table. */
	public static final int INVALID_BINDING = 0xA4;

	/** Indicates that a group command refers to a group that has no endpoints on the device. */
	public static final int INVALID_GROUP = 0xA5;

	/** Indicates that an invalid parameter has been included in the parameters of an APS command. */
	public static final int INVALID_PARAMETER = 0xA6;

	/** Indicates that no APS-layer acknowledgement was received for a request that required one. */
	public static final int NO_ACK = 0xA7;

	/** Indicates that a data request with APS acknowledged transmission option enabled failed due to there being no bound device or nodes. */
	public static final int NO_BOUND_DEVICE = 0xA8;

	/** Indicates that a data request with the NWK layer destination address set to 0xffff failed due to there being no short address assigned to the destination device. */
	public static final int NO_SHORT_ADDR = 0xA9;

	/**
	 * Indicates that an attempt has been made to start a fragmented request for a specific destination node, but clusters are already in use for fragmentation using the same destination node.
	 */
	public static final int NOT_SUPPORTED = 0xAA;

	/** Indicates that the source device is currently using link-key security to secure frames. */
	public static final int SECURED_LINK_KEY = 0xAB;

	/** Indicates that the source device is currently using NWK-key security to secure frames. */
	public static final int SECURED_NWK_KEY = 0xAC;

	/** Indicates that the CCM encryption on an incoming frames failed. */
	public static final int SECURITY_FAIL = 0xAD;

	/** Indicates that the APS binding table is full and, therefore, the binding has failed. */
	public static final int TABLE_FULL = 0xAE;

	/** Indicates that no security is applied. */
	public static final int UNSECURED = 0xAF;

	/**
	 * Indicates that a requested attribute is not supported.
	 */
	public static final int UNSUPPORTED_ATTRIBUTE = 0xB0;

	/**
	 * The constructor is private in order to disable instantiating of this class.
	 */
	private APSStatusEnumeration() {

	}

	/**
	 * Gets the string representation of the specified status code.
	 * 
	 * @param statusValue
	 *            the status value for which to get string representation
	 * @return the string representation of the specified status code
	 */
	public static String getString(int statusValue) {
		// Codes are plain ints, not an enum, so any received byte can be passed here. SUCCESS is
		// 0x00 and the failure codes run contiguously from 0xA0 to 0xB0; callers that mask a raw
		// status byte with 0xFF land in this range.
		switch (statusValue) {
			case SUCCESS:
				return "SUCCESS";
			case ASDU_TOO_LONG:
				return "ASDU_TOO_LONG";
			case DEFRAG_DEFERRED:
				return "DEFRAG_DEFERRED";
			case DEFRAG_UNSUPPORTED:
				return "DEFRAG_UNSUPPORTED";
			case ILLEGAL_REQUEST:
				return "ILLEGAL_REQUEST";
			case INVALID_BINDING:
				return "INVALID_BINDING";
			case INVALID_GROUP:
				return "INVALID_GROUP";
			case INVALID_PARAMETER:
				return "INVALID_PARAMETER";
			case NO_ACK:
				return "NO_ACK";
			case NO_BOUND_DEVICE:
				return "NO_BOUND_DEVICE";
			case NO_SHORT_ADDR:
				return "NO_SHORT_ADDR";
			case NOT_SUPPORTED:
				return "NOT_SUPPORTED";
			case SECURED_LINK_KEY:
				return "SECURED_LINK_KEY";
			case SECURED_NWK_KEY:
				return "SECURED_NWK_KEY";
			case SECURITY_FAIL:
				return "SECURITY_FAIL";
			case TABLE_FULL:
				return "TABLE_FULL";
			case UNSECURED:
				return "UNSECURED";
			case UNSUPPORTED_ATTRIBUTE:
				return "UNSUPPORTED_ATTRIBUTE";
			// Unknown codes fall back to their decimal form, so 0xB1 yields "177", not a hex
			// string, and this method never returns null or throws.
			default:
				return Integer.toString(statusValue);
		}
	}
}
