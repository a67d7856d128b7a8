/*
 * Constants shared by the EZSP driver: message type codes, frame control bytes, frame identifiers,
 * value IDs, ASH and SPI framing bytes, protocol version thresholds, property keys, and network
 * and join status codes. EZSPMessage compares the protocol version with EZSP_VERSION_5 and
 * EZSP_VERSION_8 to choose its header layout. Interface fields are implicitly public, static and
 * final, so any code can read them by interface name.
 */
package com.zalnoren.mbs.services.zigbee.ember;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants that are used to communicate with the EZSP.
 * 
 */
@SuppressWarnings("javadoc")
@ProviderType
public interface EmberConstants {
	// Outgoing message types
	public static final byte EMBER_OUTGOING_DIRECT = 0x00;
	/**
	 * Outgoing codes reuse 0x00–0x04 with meanings different from the incoming codes below, so the
	 * two sets must not be compared against each other.
	 */
	public static final byte EMBER_OUTGOING_VIA_ADDRESS_TABLE = 0x01;
	public static final byte EMBER_OUTGOING_VIA_BINDING = 0x02;
	public static final byte EMBER_OUTGOING_MULTICAST = 0x03;
	public static final byte EMBER_OUTGOING_BROADCAST = 0x04;

	// Incoming message types
	public static final byte EMBER_INCOMING_UNICAST = 0x00;
	/**
	 * Incoming codes run contiguously from 0x00 to 0x06.
	 */
	public static final byte EMBER_INCOMING_UNICAST_REPLY = 0x01;
	public static final byte EMBER_INCOMING_MULTICAST = 0x02;
	public static final byte EMBER_INCOMING_MULTICAST_LOOPBACK = 0x03;
	public static final byte EMBER_INCOMING_BROADCAST = 0x04;
	public static final byte EMBER_INCOMING_BROADCAST_LOOPBACK = 0x05;
	public static final byte EMBER_INCOMING_MANY_TO_ONE_ROUTE_REQUEST = 0x06;

	// Control byte
	public static final int EZSP_FRAME_CONTROL_BYTE_CMD = 0x00;
	/**
	 * 0x90 is 0x80 with bit 0x10 also set, so a test for bit 0x80 alone matches both response
	 * constants.
	 */
	public static final int EZSP_FRAME_CONTROL_BYTE_RSP = 0x80;
	public static final int EZSP_FRAME_CONTROL_BYTE_RSP_CB = 0x90;

	// Frame identifiers
	public static final int EZSP_FRAME_ID_VERSION = 0x00;
	/**
	 * The identifiers are not in numeric order, but each value is distinct. All fit in one byte,
	 * so they pack the same way into the single-byte id slot before version 8 and into the 16-bit
	 * slot from version 8.
	 */
	public static final int EZSP_FRAME_ID_SET_CONCENTRATOR = 0x10;
	public static final int EZSP_FRAME_ID_SEND_UNICAST = 0x34;
	public static final int EZSP_FRAME_ID_SEND_BROADCAST = 0x36;
	public static final int EZSP_FRAME_ID_SEND_MULTICAST = 0x38;
	public static final int EZSP_FRAME_ID_SEND_REPLY = 0x39;
	public static final int EZSP_FRAME_ID_MESSAGE_SENT_HANDLER = 0x3f;
	public static final int EZSP_FRAME_ID_INCOMING_MESSAGE_HANDLER = 0x45;
	public static final int EZSP_FRAME_ID_MAC_FILTER_MESSAGE_HANDLER = 0x46;
	public static final int EZSP_FRAME_ID_GET_CONFIGURATION_VALUE = 0x52;
	public static final int EZSP_FRAME_ID_SET_CONFIGURATION_VALUE = 0x53;
	public static final int EZSP_FRAME_ID_SET_POLICY = 0x55;
	public static final int EZSP_FRAME_ID_GET_POLICY = 0x56;
	public static final int EZSP_FRAME_ID_NETWORK_INIT = 0x17;
	public static final int EZSP_FRAME_ID_NETWORK_STATE = 0x18;
	public static final int EZSP_FRAME_ID_SET_INITIAL_SECURITY_STATE = 0x68;
	public static final int EZSP_FRAME_ID_GET_INITIAL_SECURITY_STATE = 0x69;
	public static final int EZSP_FRAME_ID_FORM_NETWORK = 0x1e;
	public static final int EZSP_FRAME_ID_LEAVE_NETWORK = 0x20;
	/**
	 * These are ints; cast to a byte, values from 0x80 up become negative, e.g. 0x96 becomes -106.
	 */
	public static final int EZSP_FRAME_ID_SEND_RAW_MESSAGE = 0x96;
	public static final int EZSP_FRAME_ID_RAW_TRANSMIT_COMPLETE_HANDLE = 0x98;
	public static final int EZSP_FRAME_ID_GET_EUI64 = 0x26;
	public static final int EZSP_FRAME_ID_GET_NETWORK_PARAMETERS = 0x28;
	public static final int EZSP_FRAME_ID_SET_RADIO_CHANNEL = 0x9a;
	public static final int EZSP_FRAME_ID_ADD_ENDPOINT = 0x02;
	public static final int EZSP_FRAME_ID_STACK_STATUS_HANDLER = 0x19;
	public static final int EZSP_FRAME_ID_GET_KEY = 0x6a;
	public static final int EZSP_FRAME_ID_GET_MFG_TOKEN = 0x0b;
	public static final int EZSP_FRAME_ID_SET_MFG_TOKEN = 0x0c;
	public static final int EZSP_FRAME_ID_START_SCAN = 0x1a;
	public static final int EZSP_FRAME_ID_NETWORK_FOUND_HANDLER = 0x1b;
	public static final int EZSP_FRAME_ID_SCAN_COMPLETE_HANDLER = 0x1c;
	public static final int EZSP_FRAME_ID_ENERGY_SCAN_RESULT_HANDLER = 0x48;
	public static final int EZSP_FRAME_ID_SET_RADIO_POWER = 0x99;
	public static final int EZSP_FRAME_ID_POLL_FOR_DATA = 0x42;
	public static final int EZSP_FRAME_ID_GET_VALUE = 0xaa;
	public static final int EZSP_FRAME_ID_SET_VALUE = 0xab;
	public static final int EZSP_FRAME_ID_SET_GPIO_CURRENT_CONFIGURATION = 0xac;
	public static final int EZSP_FRAME_ID_SET_GPIO_POWER_CONFIGURATION = 0xad;
	public static final int EZSP_FRAME_ID_SET_GPIO_RADIO_POWER_MASK = 0xae;
	public static final int EZSP_FRAME_ID_NOP = 0x05;
	public static final int EZSP_FRAME_ID_CLEAR_BINDING_TABLE = 0x2a;
	public static final int EZSP_FRAME_ID_CLEAR_KEY_TABLE = 0xb1;
	public static final int EZSP_FRAME_ID_GET_BOOTLOADER_VERSION = 0x91;
	public static final int EZSP_FRAME_ID_LAUNCH_BOOTLOADER = 0x8f;
	public static final int EZSP_FRAME_ID_LOOKUP_NODEID_BY_EUI64 = 0x60;
	public static final int EZSP_FRAME_ID_SEND_BOOTLOADER_MSG = 0x90;
	public static final int EZSP_FRAME_ID_BOOTLOADER_MESSAGE_HANDLER = 0x92;
	public static final int EZSP_FRAME_ID_BOOTLOADER_COMPLETE_HANDLER = 0x93;
	public static final int EZSP_FRAME_ID_POLL_COMPLETE_HANDLER = 0x43;
	public static final int EZSP_FRAME_ID_CALLBACK = 0x06;
	public static final int EZSP_FRAME_ID_NO_CALLBACKS = 0x07;
	public static final int EZSP_FRAME_ID_INVALID_COMMAND = 0x58;
	public static final int EZSP_FRAME_ID_ADDRESS_TABLE_REMOTE_EUI64 = 0x5e;
	public static final int EZSP_FRAME_ID_ADDRESS_TABLE_REMOTE_NODEID = 0x5f;
	public static final int EZSP_FRAME_ID_SET_KEY_TABLE_ENTRY = 0x72;
	public static final int EZSP_FRAME_ID_ADD_TRANSIENT_LINK_KEY = 0xaf;
	public static final int EZSP_FRAME_ID_CLEAR_TRANSIENT_LINK_KEYS = 0x6b;
	public static final int EZSP_FRAME_ID_BROADCAST_NEXT_NWK_KEY = 0x73;
	public static final int EZSP_FRAME_ID_BROADCAST_NEXT_NWK_KEY_SWITCH = 0x74;
	public static final int EZSP_FRAME_ID_CHILD_JOIN_HANDLER = 0x23;
	public static final int EZSP_FRAME_ID_TRUST_CENTER_JOIN_HANDLER = 0x24;

	// EZSP_VALUE IDs
	public static final byte EZSP_VALUE_FREE_BUFFERS = 0x03;
	/**
	 * These value IDs do not overlap the EZSP_VALUE_ IDs declared in EmberEZSPConstants.
	 */
	public static final byte EZSP_VALUE_RADIO_HOLD_OFF = 0x0e;
	public static final byte EZSP_VALUE_ENDPOINT_FLAGS = 0x0f;
	public static final byte EZSP_VALUE_TRANSIENT_KEY_TIMEOUT_S = 0x3b;

	// ASH control bytes
	public static final byte ASH_CONTROL_BYTE_RST = (byte) 0xC0;
	/**
	 * As bytes the ASH values are negative in Java (0xC0 is -64), so compare received bytes with
	 * these constants as bytes, or mask both with 0xff.
	 */
	public static final byte ASH_CONTROL_BYTE_RSTACK = (byte) 0xC1;
	public static final byte ASH_CONTROL_BYTE_ERROR = (byte) 0xC2;

	// EZSP versions
	public static final byte EZSP_VERSION_4 = 4;
	/**
	 * Only VERSION_5 and VERSION_8 act as thresholds in EZSPMessage; versions 5, 6 and 7 share one
	 * layout, so VERSION_6 does not change framing there.
	 */
	public static final byte EZSP_VERSION_5 = 5;
	public static final byte EZSP_VERSION_6 = 6;
	public static final byte EZSP_VERSION_8 = 8;
	public static final byte[] EMBER_INITIAL_SECURITY_BITMASK = new byte[] { 0x04, 0x03 };

	// General
	public static final byte DEFAULT_STACK_PROFILE = 2;
	public static final String PROPERTY_DEFAULT_SOURCE_ENDPOINT = "zclDefaultSourceEndpoint";

	// Endpoint configuration properties
	public static final String[] PROPERTY_ENDPOINT_INDEX = new String[] { "ep1_index", "ep2_index" };
	/**
	 * Each endpoint property array holds two names in the same order, ep1 at index 0 and ep2 at
	 * index 1, so one index selects the same endpoint across all six arrays.
	 */
	public static final String[] PROPERTY_APPLICATION_PROFILE_ID = { "ep1_applicationProfileId",
			"ep2_applicationProfileId" };
	public static final String[] PROPERTY_APPLICATION_DEVICE_ID = { "ep1_applicationDeviceId",
			"ep2_applicationDeviceId" };
	public static final String[] PROPERTY_APPLICATION_DEVICE_VERSION = { "ep1_applicationDeviceVersion",
			"ep2_applicationDeviceVersion" };
	public static final String[] PROPERTY_INPUT_CLUSTERS_LIST = { "ep1_inputClustersList", "ep2_inputClustersList" };
	public static final String[] PROPERTY_OUTPUT_CLUSTERS_LIST = { "ep1_outputClustersList",
			"ep2_outputClustersList" };
	public static final String PROPERTY_UNSECURED_REJOIN = "unsecuredRejoin";
	public static final String PROPERTY_EZSP_POLICIES = "ezspPolicies";
	public static final String PROPERTY_EZSP_CONFIGURATIONS = "ezspConfigurations";
	public static final String PROPERTY_EZSP_CONFIG_OTHERS = "ezspConfigOthers";
	public static final String PRODUCT_ID = "productId";
	public static final String PROPERTY_EZSP_MAX_VERSION = "ezspMaxVersion";
	public static final String PROPERTY_TC_ONLY_INSTALL_CODE_JOIN = "tcOnlyInstallCodeJoin";

	/**
	 * Stored as 32 hexadecimal characters rather than bytes, so code needing the key bytes has to
	 * parse it first.
	 */
	public static final String DEFAULT_LINK_KEY = "5A6967426565416C6C69616E63653039";

	// Join method
	public static final byte JOIN_METHOD_USE_MAC_ASSOCIATION = 0x00;
	/**
	 * Join methods run contiguously from 0x00 to 0x02.
	 */
	public static final byte JOIN_METHOD_USE_NWK_REJOIN = 0x01;
	public static final byte JOIN_METHOD_USE_NWK_REJOIN_HAVE_NWK_KEY = 0x02;

	public static final int NKW_MANAGER_ID = 0x0000;
	public static final int NKW_MANAGER_ID_VALUE = 0x000D;
	public static final Integer DEFAULT_CHANNEL_MASK = new Integer(0x6319);
	public static final int KEY_TYPE_TRUST_CENTER_LINK_KEY = 0x01;
	public static final int KEY_TYPE_CURRENT_NETWORK_KEY = 0x03;

	public static final int MFG_TOKEN_ID_BOARD_NAME = 0x02;
	public static final int MFG_TOKEN_ID_MANUF_ID = 0x03;

	// Network scan constants
	public static final int NETWORK_SCAN_TYPE_ACTIVE_SCAN = 0x01;
	/**
	 * Energy scan is 0x00 and active scan 0x01, the reverse of the order declared.
	 */
	public static final int NETWORK_SCAN_TYPE_ENERGY_SCAN = 0x00;
	public static final int NETWORK_SCAN_DURATION = 0x06;
	public static final byte EZSP_CONTROL = 0x00;
	public static final byte EZSP_RADIUS_MAX_HOPS = 0x00;

	public static final byte EZSP_INIFINITE_RADIUS = 7;
	public static final int HA_PROFILE = 0x0104;
	public static final int CONFIGURATION_TOOL = 0x0005;
	public static final int DEVICE_VERSION = 0x0000;
	public static final int[] INPUT_CLUSTER_LIST = new int[] { 0x0000, 0x0003 };
	/**
	 * Both default cluster lists hold 0x0000 and 0x0003; the output list adds 0x0004 and 0x0005.
	 */
	public static final int[] OUTPUT_CLUSTER_LIST = new int[] { 0x0000, 0x0003, 0x0004, 0x0005 };

	public static final String CONFIG_PROP_ENABLE_BACKUP_RESTORE = "enableBackupRestore";
	public static final String CONFIG_PROP_USER_SPI = "useSPI";
	public static final String CONFIG_PROP_RADIO_TX_POWER = "radioTxPower";
	public static final String PROPERTY_TC_FORBID_JOIN = "tcForbidJoin";
	/**
	 * Like the ASH bytes, these are negative as Java bytes (0xFE is -2, 0xFD is -3, 0xA7 is -89).
	 */
	public static final byte EZSP_SPI_BYTE = (byte) 0xFE;
	public static final byte EZSP_SPI_BOOTLOADER_BYTE = (byte) 0xFD;
	public static final byte EZSP_SPI_TERMINATOR = (byte) 0xA7;
	/**
	 * Network states run contiguously from 0x00 to 0x04.
	 */
	public static final byte EMBER_NO_NETWORK_STATE = 0x00;
	public static final byte EMBER_JOINING_NETWORK_STATE = 0x01;
	public static final byte EMBER_JOINED_NETWORK_STATE = 0x02;
	public static final byte EMBER_JOINED_NETWORK_NO_PARENT_STATE = 0x03;
	public static final byte EMBER_LEAVING_NETWORK_STATE = 0x04;
	/**
	 * Join and rejoin status codes use 0x00–0x05 and 0x07; EMBER_DEVICE_LEFT takes 0x02 in the
	 * same sequence, and no code here uses 0x06.
	 */
	public static final byte EMBER_STANDARD_SECURITY_SECURED_REJOIN = 0x00;
	public static final byte EMBER_STANDARD_SECURITY_UNSECURED_JOIN = 0x01;
	public static final byte EMBER_DEVICE_LEFT = 0x02;
	public static final byte EMBER_STANDARD_SECURITY_UNSECURED_REJOIN = 0x03;
	public static final byte EMBER_HIGH_SECURITY_SECURED_REJOIN = 0x04;
	public static final byte EMBER_HIGH_SECURITY_UNSECURED_JOIN = 0x05;
	public static final byte EMBER_HIGH_SECURITY_UNSECURED_REJOIN = 0x07;
	/**
	 * Both values have a single bit set: bit 1 for 0x02 and bit 4 for 0x10.
	 */
	public static final byte EMBER_KEY_HAS_OUTGOING_FRAME_COUNTER = 0x02;
	public static final byte EMBER_NO_FRAME_COUNTER_RESET = 0x10;
}
