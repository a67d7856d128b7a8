package com.zalnoren.mbs.services.da.items.whitegoods;

import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The states of an {@link Appliance}.
 */
@Version("1.0.0")
public enum ApplianceState
{
	/**
	 * The state when the hardware switch of the device is <b>off</b>.
	 */
	OFF,

	/**
	 * The state when the device is <b>not</b> running a program and not
	 * awaiting an interaction with the user.
	 */
	STANDBY,

	/**
	 * The state when the hardware switch of the device is <b>on</b> and
	 * awaiting an interaction with the user.
	 */
	IDLE,

	/**
	 * The state when the device awaits to be started.
	 */
	READY,

	/**
	 * The state when the device is processing a delayed start command and has
	 * not reached yet the state STARTED.
	 */
	DELAYED_START,

	/**
	 * The state when the device is running a program or is processing a command
	 * only if there is an active program.
	 */
	STARTED,

	/**
	 * The state when the device has entered a state which requires user
	 * interaction.
	 */
	ACTION_REQUIRED,

	/**
	 * The state when the device has entered an inactive state intentionally.
	 */
	PAUSED,

	/**
	 * The state when the device has received a stop command and is in the
	 * process of stopping the active program.
	 */
	STOPPING,

	/**
	 * The state when the program has finished on the device and the device is
	 * neither running a program nor awaiting an interaction with the user.
	 */
	FINISHED,

	/**
	 * The state when a failure has been detected on the device and awaits
	 * service.
	 */
	FAILED,

	/**
	 * The state when the device has reached the state after being stopped.
	 */
	STOPPED,

	/**
	 * The state when the device state is unknown.
	 */
	UNKNOWN
}
