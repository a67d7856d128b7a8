/*
 * Lists the Commissioning cluster number, its attribute IDs and its command codes for both
 * directions. The attribute IDs fall into blocks by their second hex digit: 0x000x for addresses,
 * PAN, channel and startup control; 0x001x for trust center and key settings; 0x002x for scans and
 * rejoin; 0x003x for poll rate and parent retry; 0x004x for concentrator settings. Requests to the
 * server and replies to the client reuse the codes 0x0000 to 0x0003.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface Commissioning
{
	public static final int	ID						= 0x0015;

	// Attribute Sets
	// Attribute Ids
	public static final int	SHORT_ADDRESS			= 0x0000;
	public static final int	EXTENDED_PAN_ID			= 0x0001;
	public static final int	PAN_ID					= 0x0002;
	public static final int	CHANNEL_MASK			= 0x0003;
	public static final int	PROTOCOL_VERSION		= 0x0004;
	public static final int	STACK_PROFILE			= 0x0005;
	public static final int	STARTUP_CONTROL			= 0x0006;

	/**
	 * IDs 0x0007 to 0x000f are not defined, so a value in that range matches no constant here.
	 */
	public static final int	TRUST_CENTER_ADDRESS	= 0x0010;
	public static final int	TRUST_CENTER_MASTER_KEY	= 0x0011;
	public static final int	NETWORK_KEY				= 0x0012;
	public static final int	USE_INSECURE_JOIN		= 0x0013;
	public static final int	PRECONFIGURED_LINK_KEY	= 0x0014;
	public static final int	NETWORK_KEY_SEQ_NUM		= 0x0015;
	public static final int	NETWORK_KEY_TYPE		= 0x0016;
	public static final int	NETWORK_MANAGER_ADDRESS	= 0x0017;

	public static final int	SCAN_ATTEMPTS			= 0x0020;
	public static final int	TIME_BETWEEN_SCANS		= 0x0021;
	public static final int	REJOIN_INTERVAL			= 0x0022;
	public static final int	MAX_REJOIN_INTERVAL		= 0x0023;

	public static final int	INDIRECT_POLL_RATE		= 0x0030;
	public static final int	PARENT_RETRY_THRESHOLD	= 0x0031;

	public static final int	CONCENTRATOR_FLAG			= 0x0040;
	public static final int	CONCENTRATOR_RADIUS			= 0x0041;
	public static final int	CONCENTRATOR_DISCOVERY_TIME	= 0x0042;

	// Commands
	// TO Server
	public static final int	RESTART_DEVICE				= 0x0000;
	/**
	 * Each request code equals the reply code of the same name below; for example,
	 * SAVE_STARTUP_PARAMETERS and SAVE_STARTUP_PARAMETERS_RSP are both 0x0001, so a dispatcher
	 * must choose its table by direction before it matches.
	 */
	public static final int	SAVE_STARTUP_PARAMETERS		= 0x0001;
	public static final int	RESTORE_STARTUP_PARAMETERS	= 0x0002;
	public static final int	RESET_STARTUP_PARAMETERS	= 0x0003;

	// TO Client
	public static final int	RESTART_DEVICE_RSP				= 0x0000;
	public static final int	SAVE_STARTUP_PARAMETERS_RSP		= 0x0001;
	public static final int	RESTORE_STARTUP_PARAMETERS_RSP	= 0x0002;
	public static final int	RESET_STARTUP_PARAMETERS_RSP	= 0x0003;

}
