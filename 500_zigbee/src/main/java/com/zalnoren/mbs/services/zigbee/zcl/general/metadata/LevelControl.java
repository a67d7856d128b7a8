package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface specify IDs for LevelControl cluster related data: <br>
 * - attribute ids<br>
 * - command ids<br>
 * - enums for attributes and commands
 * 
 */

@ProviderType
public interface LevelControl
{
	/**
	 * Level Control cluster ID.
	 */
	public static final int	ID								= 0x0008;

	// Attribute sets – Level Control Attribute sets
	// Attribute identifiers
	public static final int	CURRENT_LEVEL						= 0x0000;
	/**
	 * Frequency attributes (0x0004 to 0x0006) follow the level attributes. The IDs then jump to
	 * OPTIONS at 0x000f.
	 */
	public static final int	REMAINING_TIME						= 0x0001;
	public static final int	MIN_LEVEL							= 0x0002;
	public static final int	MAX_LEVEL							= 0x0003;
	public static final int	CURRENT_FREQUENCY					= 0x0004;
	public static final int	MIN_FREQUENCY						= 0x0005;
	public static final int	MAX_FREQUENCY						= 0x0006;
	public static final int	OPTIONS								= 0x000f;
	/**
	 * Transition and on-level settings run from 0x0010 to 0x0014.
	 */
	public static final int	ON_OFF_TRANSITION_TIME				= 0x0010;
	public static final int	ON_LEVEL							= 0x0011;
	public static final int	ON_TRANSITION_TIME					= 0x0012;
	public static final int	OFF_TRANSITION_TIME					= 0x0013;
	public static final int	DEFAULT_MOVE_TARE					= 0x0014;
	/**
	 * START_UP_CURRENT_LEVEL is at 0x4000, away from the others.
	 */
	public static final int	START_UP_CURRENT_LEVEL				= 0x4000;

	// Commands received
	// Fields: level, transition time
	public static final int	MOVE_TO_LEVEL						= 0x0000;
	// Fields: move mode, rate
	public static final int	MOVE								= 0x0001;
	// Fields: step mode, step size, transition time
	public static final int	STEP								= 0x0002;
	// Fields: none
	public static final int	STOP								= 0x0003;
	// Fields: level, transition time
	public static final int	MOVE_TO_LEVEL_WITH_ON_OFF			= 0x0004;
	// Fields: move mode, rate
	public static final int	MOVE_WITH_ON_OFF					= 0x0005;
	// Fields: step mode, step size, transition time
	public static final int	STEP_WITH_ON_OFF					= 0x0006;
	// Fields: none
	public static final int	STOP_WITH_ON_OFF					= 0x0007;
	// Fields: frequency
	public static final int	MOVE_TO_CLOSET_FREQUENCY			= 0x0008;
}
