/*
 * Holds shared constants for KNX communication through couplers. These cover event topics, service
 * names and PIDs, and the keys, labels, descriptions and defaults of configuration properties.
 * They also cover configuration-tree names and the raw byte values and frames used for addressing
 * and PIN codes. Every member is static, and the private constructor keeps the class from being
 * instantiated.
 */
package com.welvera.easy.dao.coupler.constants;

public class KnxCommunicationConstants {

	/**
	 * Topic strings for the media connected and disconnected events; publishers and subscribers
	 * must use these exact values.
	 */
	public static final String MEDIA_CONNECT = "com/welvera/knxng/services/media/connected";
	public static final String MEDIA_DISCONNECT = "com/welvera/knxng/services/media/disconnected";

	/**
	 * Name and PID are the same string here, and likewise for the TP communicator pair below.
	 */
	public static final String KNX_MEDIA_SERVICE_NAME = "com.welvera.easy.knx.communication.KnxMediaService.pid";
	public static final String KNX_MEDIA_SERVICE_PID = "com.welvera.easy.knx.communication.KnxMediaService.pid";
	public static final String KNX_MEDIA_SERVICE_DESCRIPTION = "Initial configuration of the KNX media service";
	public static final String KNX_TP_KNX_COMMUNICATOR_SERVICE_NAME = "com.welvera.easy.services.knx.communicator.tp.impl.pid";
	public static final String KNX_TP_KNX_COMMUNICATOR_SERVICE_PID = "com.welvera.easy.services.knx.communicator.tp.impl.pid";
	public static final String KNX_TP_KNX_COMMUNICATOR_SERVICE_DESCRIPTION = "Configuration of TP KNX Communicator";
	public static final String KNX_MEDIA_SERVICE_EVENT_TOPIC = "com/welvera/knxng/easy/media/physicalAddress/CHANGED";
	//Default value when for KNX connection, 5s
	public static final int KNX_TIMEOUT_DEFAULT_VALUE = 5000;

	/**
	 * Each tunable setting comes as a property key, a label and a description with a matching
	 * default; the knxtimeout default above is in milliseconds, as its description states.
	 */
	public static final String KNX_TIMEOUT_PROPERTY = "knxtimeout";
	public static final String KNX_TIMEOUT_LABEL = "KNX timeout (MS)";
	public static final String KNX_TIMEOUT_DESCRIPTION = "KNX Timeout for Request Response in MS";
	// Default 1s
	public static final long KNX_READ_TIMEOUT_DEFAULT_VALUE = 1000;
	public static final String KNX_READ_TIMEOUT_PROPERTY = "knxreadtimeout";
	public static final String KNX_READ_TIMEOUT_LABEL = "KNX Read Timeout";
	public static final String KNX_READ_TIMEOUT_DESCRIPTION = "KNX Read Timeout for TP KNX.";

	public static final long KNX_WRITE_TIMEOUT_DEFAULT_VALUE = 1000;
	public static final String KNX_WRITE_TIMEOUT_PROPERTY = "knxwritetimeout";
	public static final String KNX_WRITE_TIMEOUT_LABEL = "KNX Write Timeout";
	public static final String KNX_WRITE_TIMEOUT_DESCRIPTION = "KNX Write Timeout for TP KNX.";

	/**
	 * Default of 10 for knxdelaytimer, which the description gives in seconds.
	 */
	public static final int KNX_BOARD_DELAY_TIMER_DEFAULT_VALUE = 10;
	public static final String KNX_BOARD_DELAY_TIMER_PROPERTY = "knxdelaytimer";
	public static final String KNX_BOARD_DELAY_TIMER_LABEL = "Timer delay.";
	public static final String KNX_BOARD_DELAY_TIMER_DESCRIPTION = "Delay used by the timer to check if we have received a ping frame from the knx board (s).";
	/**
	 * Names of the configurable, nodes and attributes used for the coupler configuration.
	 */
	public static final String KNX_COUPLER_CONFIGURABLE_NAME = "RfCoupler";
	public static final String KNX_COUPLER_CONF_NODE = "CouplerConfiguration";
	public static final String KNX_COUPLER_CONF_INSTALL_PIN_NAME = "InstallPin";
	public static final String KNX_COUPLER_CONF_DOMAIN_ADDRESS_NAME = "DomainAddress";
	public static final String KNX_COUPLER_CONF_TRANSLATIONS_NODE = "Translations";
	public static final String KNX_COUPLER_CONF_TRANSLATION_TP_ADDRESS = "TPAddress";
	public static final String KNX_COUPLER_CONF_TRANSLATION_RF_ADDRESS = "RfAddress";
	public static final String KNX_COUPLER_CONF_SERIAL_NUMBER = "serialNumber";
	/**
	 * Configuration PRS
	 */
	public static final String KNX_MONITOR_BOARD_PRS = "welvera.knxboard.monitor";

	/**
	 * Serial Number parameters for the couplers
	 */
	public static final int KNX_WELVERA_MANUF_CODE = 0x09;
	public static final int KNX_BERKER_MANUF_CODE = 0x06;
	public static final int KNX_WELVERA_COUPLER_DEVICE_TYPE = 0X208A;
	/**
	 * The cast to short makes this -8191 rather than 57345 once widened to int; masking with
	 * 0xFFFF gives back 0xE001.
	 */
	public static final int KNX_BERKER_COUPLER_DEVICE_TYPE = (short) 0xE001;
	/**
	 * Casting is needed because values above 0x7F do not fit a signed byte; 0xDE, for example, is
	 * stored as -34.
	 */
	public static final byte IA_SN_WRITE = (byte) 0xDE;
	public static final byte IA_SN_READ = (byte) 0xDC;
	public static final byte DOA_SN_WRITE = (byte) 0xEE;
	public static final byte DOA_SN_READ = (byte) 0xEC;
	/**
	 * The final modifier fixes only each array reference, so every caller shares these one-byte
	 * arrays and must not alter them.
	 */
	public static final byte[] GROUP_MULTICAST_ROUTE = {(byte)0x7};
	public static final byte[] GROUP_MULTICAST_TABLE = {(byte)0xF};
	public static final byte[] P2P_BROADCAST_BLOCKED = { (byte) 0xA }; // 0xA
	public static final byte[] P2P_BROADCAST_ROUTED = { (byte) 0x9 }; // 0x9
	public static final byte[] SYSTEM_BROADCAST_BLOCKED = { (byte) 0x0 };
	public static final byte[] SYSTEM_BROADCAST_ALLOWED = { (byte) 0xFF };

	//Size of corresponding frames in KNX (Frames sent with extended frame format or not)
	public static final int UNSIGNIFICANT_BYTES = 4;
	public static final int SIZE_MAX_STANDARD_FRAME = 10;
	public static final int SIZE_DOA_RESPONSE_FRAME = 14;


	/**
	 * Command bytes that end a PIN code data block, after the start byte and the two PIN bytes.
	 */
	public static final byte PIN_CODE_START_DATA = 0x00;
	public static final byte PIN_CODE_N_ACCESS_ALL = (byte) 0x40;
	public static final byte PIN_CODE_N_ACCESS_NEW = (byte) 0x41;
	public static final byte PIN_CODE_N_ENTER_CONFIG = (byte) 0x42;
	public static final byte PIN_CODE_N_QUIT_CONFIG = (byte) 0x43;
	public static final byte[] EMPTY_PIN_CODE = {0x00, 0x00};
	/**
	 * Built at class load from the constants above, giving {0x00, 0x00, 0x00, 0x40}; the NEW
	 * variant below differs only in its last byte, 0x41.
	 */
	public static final byte[] DATA_PIN_CODE_ACCESS_ALL = {
			PIN_CODE_START_DATA,
			EMPTY_PIN_CODE[0],
			EMPTY_PIN_CODE[1],
			PIN_CODE_N_ACCESS_ALL};
	public static final byte[] DATA_PIN_CODE_ACCESS_NEW = {
			PIN_CODE_START_DATA,
			EMPTY_PIN_CODE[0],
			EMPTY_PIN_CODE[1],
			PIN_CODE_N_ACCESS_NEW};
	public static final byte[] PID_CONFIG_TYPE_TX100 = {(byte) 0x01};
	public static final byte[] TEMPORARY_PINCODE = {(byte) 0x36, (byte) 0x15};
	public static final byte[] EMPTY_SERIAL_NUMBER = { 0, 0, 0, 0, 0, 0 };
	public static final Long MAX_WAIT_TIME_RF = 6500L;
	public static final String COUPLER_FILTER_TIMER_REFRESH_TIME = "couplerFilterTimerRefreshTime";
	/**
	 * Unlike the numeric defaults above, this default is a String, so a reader must parse it, for
	 * example to 2000.
	 */
	public static final String COUPLER_FILTER_TIMER_REFRESH_TIME_DEFAULT_VALUE = "2000";
	public static final String COUPLER_FILTER_TIMER_REFRESH_TIME_LABEL = "coupler filter timer";
	public static final String COUPLER_FILTER_TIMER_REFRESH_TIME_DISCRIPTION = "the refresh time for the coupler Filter";

	/**
	 * Hide the public constructor
	 */
	private KnxCommunicationConstants() {

	}
}
