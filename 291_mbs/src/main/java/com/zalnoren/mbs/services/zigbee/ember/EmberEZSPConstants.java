/*
 * Numeric identifiers for EZSP configuration settings, stack values, transmit power modes,
 * policies, and the decision masks and values applied to those policies. Every field is declared
 * as byte, so each value must fit in a signed byte; the largest here is 0x61.
 */
package com.zalnoren.mbs.services.zigbee.ember;

import org.osgi.annotation.versioning.ProviderType;

@SuppressWarnings("javadoc")
@ProviderType
public interface EmberEZSPConstants {

	// Configuration IDs
	public static final byte EZSP_CONFIG_PACKET_BUFFER_COUNT = 0x01;
	/**
	 * Configuration IDs are neither contiguous nor sorted (0x1c comes before 0x1b), so refer to
	 * them by name, not by position.
	 */
	public static final byte EZSP_CONFIG_NEIGHBOR_TABLE_SIZE = 0x02;
	public static final byte EZSP_CONFIG_APS_UNICAST_MESSAGE_COUNT = 0x03;
	public static final byte EZSP_CONFIG_BINDING_TABLE_SIZE = 0x04;
	public static final byte EZSP_CONFIG_ADDRESS_TABLE_SIZE = 0x05;
	public static final byte EZSP_CONFIG_ROUTE_TABLE_SIZE = 0x07;
	public static final byte EZSP_CONFIG_DISCOVERY_TABLE_SIZE = 0x08;
	public static final byte EZSP_CONFIG_SECURITY_LEVEL = 0x0d;
	public static final byte EZSP_CONFIG_MAX_HOPS = 0x10;
	public static final byte EZSP_CONFIG_MAX_END_DEVICE_CHILDREN = 0x11;
	public static final byte EZSP_CONFIG_INDIRECT_TRANSMISSION_TIMEOUT = 0x12;
	public static final byte EZSP_CONFIG_END_DEVICE_POLL_TIMEOUT = 0x13;
	public static final byte EZSP_CONFIG_TX_POWER_MODE = 0x17;
	public static final byte EZSP_CONFIG_TRUST_CENTER_ADDRESS_CACHE_SIZE = 0x19;
	public static final byte EZSP_CONFIG_SOURCE_ROUTE_TABLE_SIZE = 0x1a;
	public static final byte EZSP_CONFIG_FRAGMENT_WINDOW_SIZE = 0x1c;
	public static final byte EZSP_CONFIG_END_DEVICE_POLL_TIMEOUT_SHIFT = 0x1b;
	public static final byte EZSP_CONFIG_ID_STACK_PROFILE = 0x0c;
	public static final byte EZSP_CONFIG_KEY_TABLE_SIZE = 0x1e;
	public static final byte EZSP_CONFIG_APPLICATION_ZDO_FLAGS = 0x2a;
	public static final byte EZSP_CONFIG_SUPPORTED_NETWORKS = 0x2d;
	/**
	 * Value IDs share numbers with configuration IDs: 0x05 is both ADDRESS_TABLE_SIZE and
	 * MAXIMUM_INCOMING_TRANSFER_SIZE, so the number alone does not tell which kind an ID is.
	 */
	public static final byte EZSP_VALUE_MAXIMUM_INCOMING_TRANSFER_SIZE = 0x05;
	public static final byte EZSP_VALUE_MAXIMUM_OUTGOING_TRANSFER_SIZE = 0x06;
	public static final byte EZSP_VALUE_NWK_FRAME_COUNTER = 0x23;
	public static final byte EZSP_VALUE_APS_FRAME_COUNTER = 0x24;
	/**
	 * 0x36 is distinct from EZSP_VALUE_TRANSIENT_KEY_TIMEOUT_S (0x3b) in EmberConstants.
	 */
	public static final byte EZSP_CONFIG_TRANSIENT_KEY_TIMEOUT_S = 0x36;

	public static final byte EMBER_TX_POWER_MODE_DEFAULT = 0x0000;
	public static final byte EMBER_TX_POWER_MODE_BOOST = 0x0001;
	public static final byte EMBER_TX_POWER_MODE_ALTERNATE = 0x0002;
	/**
	 * 0x0003 is BOOST (0x0001) combined with ALTERNATE (0x0002).
	 */
	public static final byte EMBER_TX_POWER_MODE_BOOST_AND_ALTERNATE = 0x0003;

	// Policy IDs
	public static final byte EZSP_TRUST_CENTER_POLICY = 0;
	/**
	 * Policy IDs run contiguously from 0 to 8.
	 */
	public static final byte EZSP_BINDING_MODIFICATION_POLICY = 1;
	public static final byte EZSP_UNICAST_REPLIES_POLICY = 2;
	public static final byte EZSP_POLL_HANDLER_POLICY = 3;
	public static final byte EZSP_MESSAGE_CONTENTS_IN_CALLBACK_POLICY = 4;
	public static final byte EZSP_TC_KEY_REQUEST_POLICY = 5;
	public static final byte EZSP_APP_KEY_REQUEST_POLICY = 6;
	public static final byte EZSP_PACKET_VALIDATE_LIBRARY_POLICY = 7;
	public static final byte EZSP_ZLL_POLICY = 8;

	// Decision byte masks
	public static final byte EZSP_DECISION_BITMASK_DEFAULT_CONFIGURATION = 0x0000;
	/**
	 * Each mask is a single bit and they combine with OR; e.g. ALLOW_JOINS |
	 * ALLOW_UNSECURED_REJOINS gives 0x03, and DEFAULT_CONFIGURATION (0) sets no bit.
	 */
	public static final byte EZSP_DECISION_ALLOW_JOINS = 0x0001;
	public static final byte EZSP_DECISION_ALLOW_UNSECURED_REJOINS = 0x0002;
	public static final byte EZSP_DECISION_JOINS_USE_INSTALL_CODE_KEY = 0x0010;

	// Decision values
	public static final byte EZSP_ALLOW_PRECONFIGURED_KEY_JOINS = 0x01;
	/**
	 * Each deny and allow pair below differs only in bit 0: 0x60/0x61, 0x50/0x51, 0x40/0x41 and
	 * 0x10/0x11.
	 */
	public static final byte EZSP_DISALLOW_ALL_JOINS_AND_REJOINS = 0x03;
	public static final byte EZSP_BDB_JOIN_USES_INSTALL_CODE_KEY = 0x06;
	public static final byte EZSP_DENY_APP_KEY_REQUESTS = 0x60;
	public static final byte EZSP_ALLOW_APP_KEY_REQUESTS = 0x61;
	public static final byte EZSP_DENY_TC_KEY_REQUESTS = 0x50;
	public static final byte EZSP_ALLOW_TC_KEY_REQUESTS = 0x51;
	public static final byte EZSP_MESSAGE_TAG_ONLY_IN_CALLBACK = 0x40;
	public static final byte EZSP_MESSAGE_TAG_AND_CONTENTS_IN_CALLBACK = 0x41;
	public static final byte EZSP_DISALLOW_BINDING_MODIFICATION = 0x10;
	public static final byte EZSP_ALLOW_BINDING_MODIFICATION = 0x11;
}
