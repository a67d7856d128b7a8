package com.zalnoren.mbs.services.zigbee.ti;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Constants and default values related to TI SPI ZNP driver.
 */
@ProviderType
public interface TIConstants {

	// Complex and User descriptor request commands and response ids
    int COMPLEX_DESC_REQ_CMD = 0x07;
    /**
     * The response ids below are these command ids plus 0x8000, e.g. 0x07 gives 0x8007 (32775).
     */
    int USER_DESC_REQ_CMD = 0x08;
	
	int COMPLEX_DESC_RSP_ID = 0x8007;
    int USER_DESC_RSP_ID = 0x8008;
    /**
     * 0x8041 is 32833, the id that ZDOResponse maps to cluster 19.
     */
    int DEVICE_ANNCE_IND_ID = 0x8041;
    
	// packet fields
    byte PACKET_START_DELIMITER = (byte) 0xfe;

    // Commands
    byte AF_INCOMING_MSG_CMD_ID = (byte) 0x81;
    byte AF_DATA_CONFIRM_CMD_ID = (byte) 0x80;
    byte AF_DATA_REQ_EXT_CMD_ID = (byte) 0x02;

    byte AF_REGISTER = (byte) 0x00;

    // SYS subsystem
    byte SYS_PING = (byte) 0x01;
    byte SYS_OSAL_NV_READ = (byte) 0x08;
    byte SYS_OSAL_NV_WRITE = (byte) 0x09;
    int SYS_CHANNEL_MASK_OSAL_NV_ID = 0x84;
    byte SYS_CHANNEL_MASK_OSAL_NV_OFFSET = (byte) 0x00;
    byte SYS_RESET_REQ = (byte) 0x00;
    /**
     * Hard reset and the reset request share the value 0 and are told apart by where they are
     * used.
     */
    byte SYS_RESET_HARD = (byte) 0x00;
    byte SYS_RESET_SOFT = (byte) 0x01;
    byte SYS_RESET_REQUEST_HARD_RESET_AND_NWK = (byte) 0x02;
    byte SYS_RESET_IND = (byte) 0x80;

    // ZDO subsystem
    byte ZDO_STATE_CHANGE_INDICATION = (byte) 0xC0;
    byte SYS_VERSION = 0x02;
    byte SAPI_ZB_READ_CONFIGURATION = 0x04;
    byte SAPI_ZB_WRITE_CONFIGURATION = 0x05;
    byte SAPI_ZB_APP_REGISTER_REQUEST = 0x0A;
    byte SAPI_ZB_START_REQUEST = 0x00; // zbStartRequest
    /**
     * 0x80 is the start request id with the asynchronous reply bit set.
     */
    byte SAPI_ZB_START_CONFIRM = (byte) 0x80; // zbStartConfirm
    byte SAPI_ZB_PERMIT_JOINING_REQUEST = 0x08;
    byte ZDO_MGMT_PERMIT_JOIN_REQ = (byte) 0x36;
    byte ZDO_STARTUP_FROM_APP = (byte) 0x40;
    /**
     * ZDOSimpleMessageCallback treats this request specially and also accepts the asynchronous
     * reply 184.
     */
    byte ZDO_MGMT_NWK_UPDATE_REQ = (byte) 0x37;
    byte ZDO_MGMT_NWK_DISC_REQ = (byte) 0x30;
    byte ZDO_IEEE_ADDR_REQ = (byte) 0x01;
    // OSAL configuration
    byte ZCD_NV_STARTUP_OPTION = 0x03;
    byte ZCD_NV_LOGICAL_TYPE = (byte) 0x87;
    byte ZCD_NV_PANID = (byte) 0x83;
    byte ZCD_NV_CHANLIST = (byte) 0x84;
    byte ZCD_NV_PRECFGKEY = 0x62;
    byte ZCD_NV_PRECFGKEYS_ENABLE = 0x63;
    byte ZCD_NV_SECURITY_MODE = 0x64;
    byte ZCD_NV_USE_DEFAULT_TCLK = 0x6d;
    byte ZCD_NV_ZDO_DIRECT_CB = (byte) 0x8f;
    int ZCD_NV_TCLK_TABLE_START = 0x0101;

    // UTIL subsystem
    byte UTIL_SET_CHANNELS = 0x03;
    byte UTIL_GET_NV_INFO = 0x01;

    byte APP_CNF_BDB_SET_CHANNEL = 8;

    // Device states
    int DEV_UNKNOWN = -1;
    int DEV_HOLD = 0x00; // Initialized - not started automatically
    int DEV_INIT = 0x01; // Initialized - not connected to anything
    int DEV_NWK_DISC = 0x02; // Discovering PAN's to join
    int DEV_NWK_JOINING = 0x03; // Joining a PAN
    int DEV_NWK_REJOIN = 0x04; // Rejoining a PAN
    /**
     * The name keeps this spelling; the state name printed for it is DEV_END_DEVICE_UNAUTH.
     */
    int DEV_END_DEVICE_UNATH = 0x05; // Joined but not yet authenticated by trust center
    int DEV_END_DEVICE = 0x06; // Started as device after authentication
    int DEV_ROUTER = 0x07; // Device joined, authenticated and is a router
    int DEV_COORD_STARTING = 0x08; // Starting as Zigbee Coordinator
    int DEV_ZB_COORD = 0x09; // Started as Zigbee Coordinator
    int DEV_NWK_ORPHAN = 0x0a; // Device has lost information about its parent

    // Address modes
    int ADDRESS_MODE_16_BIT_ADDRESS_NO_ENDPOINT = 0x01;
    int ADDRESS_MODE_16_BIT_ADDRESS_AND_ENDPOINT = 0x02;
    int ADDRESS_MODE_64_BIT_ADDRESS_AND_ENDPOINT = 0x03;

    int DEFAULT_PROFILE_ID = 0x0104;
    
    // Message types
    int TYPE_POLL = 0;
    /**
     * The message types occupy the top three bits of the command byte, so they combine with a
     * subsystem by OR.
     */
    int TYPE_SREQ = 0x20; // S for synchronous request
    int TYPE_AREQ = 0x40; // A for asynchronous request
    int TYPE_SRSP = 0x60; // response to SREQ

    int SUBSYSTEM_SYS = 0x01; // System
    int SUBSYSTEM_MAC = 0x02; // 802.15.4
    int SUBSYSTEM_NWK = 0x03; // ZigBee
    int SUBSYSTEM_AF = 0x04; // Application Framework
    int SUBSYSTEM_ZDO = 0x05; // Zigbee Device Objects
    int SUBSYSTEM_SAPI = 0x06; // Simple API
    int SUBSYSTEM_UTIL = 0x07; // Utility
    int SUBSYSTEM_DEBUG = 0x08; // Debug
    int SUBSYSTEM_APP = 0x09; // Application
    /**
     * Subsystems occupy the low five bits, so values run from 0 to 0x1F.
     */
    int SUBSYSTEM_APP_CONFIG = 0X0F; // Application Config
    
    /**
     * Stored as a byte, so it sign-extends to a negative int when widened; mask the byte before
     * comparing.
     */
    byte TYPE_MASK = (byte) 0xE0; // 1110 0000 - the first three bits represent the type
    byte SUBSYSTEM_MASK = (byte) 0x1F; // 0001 1111 - the last five bits represent the subsystem
    
    // capabilities
    int MT_CAP_SYS = 0x0001;
    int MT_CAP_MAC = 0x0002;
    int MT_CAP_NWK = 0x0004;
    int MT_CAP_AF = 0x0008;
    int MT_CAP_ZDO = 0x0010;
    int MT_CAP_SAPL = 0x0020;
    int MT_CAP_UTIL = 0x0040;
    int MT_CAP_DEBUG = 0x0080;
    int MT_CAP_APP = 0x0100;
    int MT_CAP_ZOAD = 0x1000;
    
 // Defaults preferred channel ID's

    int HA_PREFERRED_CHANNELS_MASK = 25369;

    String HA_LINK_KEY = "5A6967426565416C6C69616E63653039";

	
	int APP_ENDPOINT = 11;
	int HA_PROFILE = 0x0104;
    int APP_DEVICE_ID = 0x05;
    int DEVICE_VERSION = 0x00;
    int FAILURE = 0x01;
	
    // Driver properties
    String PROPERTY_APPLICATION_ENDPOINT = "applicationEndpoint";
    String PROPERTY_APPLICATION_PROFILE_ID = "applicationProfileId";
    String PROPERTY_APPLICATION_DEVICE_ID = "applicationDeviceId";
    String PROPERTY_APPLICATION_DEVICE_VERSION = "applicationDeviceVersion";
    
    String PROPERTY_INPUT_CLUSTERS_LIST = "inputClustersList";
    String PROPERTY_OUTPUT_CLUSTERS_LIST = "outputClustersList";
    
    byte ZCD_NV_ZDO_DIRECT_CB_VALUE = (byte) 0x01;
    byte ZCD_NV_LOGICAL_TYPE_VALUE = 0x00;
    byte ZCD_NV_PRECFGKEYS_ENABLE_VALUE = 0x00;
    byte ZCD_NV_USE_DEFAULT_TCLK_VALUE = (byte) 0x01;
    byte ZCD_NV_SECURITY_MODE_VALUE = (byte) 0x01;

    byte SUCCESS_STANDARD = (byte) 0x00;
    byte DUPLICATE_ENTRY = (byte) 0xB8;
    
    int MT_MAC_GET_REQ = 0x08;
    int PIB_ZMAC_LOGICAL_CHANNEL = 0xE1;
    
    int ZB_GET_DEVICE_INFO = 0x06;
    int ZB_CURRENT_CHANNEL = 0x05;
    int ZB_PAN_ID = 0x06;
    
    /**
     * Boxed form of the preferred channel mask 25369, i.e. 0x6319.
     */
    Integer DEFAULT_CHANNEL_MASK = new Integer(HA_PREFERRED_CHANNELS_MASK);
}
