package com.zalnoren.mbs.services.knx.ip;

/** KNX IP related definitions. */
public interface Constants {

	/**
	 * KNXnet/IP header is always 6 bytes: size, version, 2-byte service type, 2-byte total length.
	 */
	public static final byte HEADER_SIZE_10 = 0x06;
	/**
	 * Both version names share the same value and are used interchangeably.
	 */
	public static final byte EIBNETIP_VERSION_10 = 0x10;
	public static final byte KNXNETIP_VERSION_10 = 0x10;

	/* KNX IP ERROR codes */
	public static final byte E_NO_ERROR = 0x00;
	public static final byte E_HOST_PROTOCOL_TYPE = 0x01;
	public static final byte E_VERSION_NOT_SUPPORTED = 0x02;
	public static final byte E_SEQUENCE_NUMBER = 0x04;

	/* Service types */
	public static final int SEARCH_REQUEST = 0x0201;
	public static final int SEARCH_RESPONSE = 0x0202;
	public static final int DESCRIPTION_REQUEST = 0x0203;
	public static final int DESCRIPTION_RESPONSE = 0x0204;
	public static final int CONNECT_REQUEST = 0x0205;
	public static final int CONNECT_RESPONSE = 0x0206;
	public static final int CONNECTIONSTATE_REQUEST = 0x0207;
	public static final int CONNECTIONSTATE_RESPONSE = 0x0208;
	public static final int DISCONNECT_REQUEST = 0x0209;
	public static final int DISCONNECT_RESPONSE = 0x020a;
	public static final int DEVICE_CONFIGURATION_REQUEST = 0x0310;
	public static final int DEVICE_CONFIGURATION_ACK = 0x0311;
	public static final int TUNNELING_REQUEST = 0x0420;
	public static final int TUNNELING_ACK = 0x0421;
	public static final int ROUTING_INDICATION = 0x0530;
	public static final int ROUTING_LOST_MESSAGE = 0x0531;

	// protocol codes
	public static final int IPV4_UDP = 0x01;
	public static final int IPV4_TCP = 0x02;

	public static final int CONNECTION_TYPE_UDP = IPV4_UDP;
	public static final int CONNECTION_TYPE_TCP = IPV4_TCP;
	public static final int CONNECTION_TYPE_TUNNEL = 0x04;

	public static final int DEVICE_MGMT_CONNECTION = 0x03;
	public static final int TUNNEL_CONNECTION = 0x04;
	public static final int REMLOG_CONNECTION = 0x06;
	public static final int REMCONF_CONNECTION = 0x07;
	public static final int OBJSVR_CONNECTION = 0x08;

	// error codes
	/** The KNXnet/IP server device does not support the requested connection type */
	public static final int E_CONNECTION_TYPE   = 0x22;
	/** The KNXnet/IP server device does not support one or more requested connection options */
	public static final int E_CONNECTION_OPTION = 0x23;
	/** The KNXnet/IP server device has no more free connection slots */
	public static final int E_NO_MORE_CONNECTIONS = 0x24;
	
	/** The KNXnet/IP server can not find an active data connection with the specified ID */
	public static final int E_CONNECTION_ID  = 0x21;
	/** The KNXnet/IP server can not accept the data connection with these client data endpoint */
	public static final int E_DATA_CONNECTION = 0x26;
	/** The KNXnet/IP server can not accept the cemi connection with this client cemi endpoint */
	public static final int E_KNX_CONNECTION = 0x27;
	/** The KNXnet/IP server does not support the requested tunneling layer */
	public static final int E_TUNNELING_LAYER = 0x29;

	// KNX medium code
	public static final int KNX_MEDIUM_TP0      = 0x01;
	public static final int KNX_MEDIUM_TP1      = 0x02;
	public static final int KNX_MEDIUM_PL110    = 0x04;
	public static final int KNX_MEDIUM_PL132    = 0x08;
	public static final int KNX_MEDIUM_RF       = 0x10;

	// timeout in ms
	public static final int CONNECT_REQUEST_TIMEOUT = 10000;
	public static final int CONNECTIONSTATE_REQUEST_TIMEOUT = 10000;
	public static final int DEVICE_CONFIGURATION_REQUEST_TIMEOUT = 10000;
	public static final int TUNNELING_REQUEST_TIMEOUT = 1000;

	/**
	 * Connection keep-alive period in milliseconds; 120000 ms is two minutes.
	 */
	public static final int CONNECTION_ALIVE_TIME = 120000;

	/** Request of L_Data frames. Used at tunneling. */
	public static final int TUNNEL_LINKLAYER  = 0x02;
	public static final int TUNNEL_RAW        = 0x04;
	public static final int TUNNEL_BUSMONITOR = 0x80;

	/** HPAI base length. */
	public static final byte HPAI_STRUCTURE_LENGTH = 0x08;

}
