package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Groups cluster identifiers. Received commands and their responses share values 0x0000 to 0x0003.
 */
@ProviderType
public interface Groups
{
	public static final int ID							= 0x0004;

	// Attribute names
	public static final int	NAME_SUPPORT						= 0x0000;

	// Commands received
	// Fields: 16-bit group ID, string group name
	public static final int	ADD_GROUP							= 0x0000;
	/**
	 * VIEW_GROUP has the 16-bit group ID as its field.
	 */
	public static final int	VIEW_GROUP							= 0x0001;
	// Fields: 16-bit group ID; one-byte group count; variable length list of
	// group IDs
	public static final int	GET_GROUP_MEMBERSHIP				= 0x0002;
	// Fields: 16-bit group ID
	public static final int	REMOVE_GROUP						= 0x0003;
	// Fields: none
	public static final int	REMOVE_ALL_GROUPS					= 0x0004;
	// Fields: 16-bit group ID; string group name
	public static final int	ADD_GROUP_IF_IDENTIFYING			= 0x0005;

	/**
	 * Responses match the received command of the same value. REMOVE_ALL_GROUPS and
	 * ADD_GROUP_IF_IDENTIFYING have none.
	 */
	public static final int ADD_GROUP_RSP	= 0x0000;
	public static final int VIEW_GROUP_RSP	= 0x0001;
	public static final int GET_GROUP_MEMBERSHIP_RSP	= 0x0002;
	public static final int REMOVE_GROUP_RSP	= 0x0003;
}
