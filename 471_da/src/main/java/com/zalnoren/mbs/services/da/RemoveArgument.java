package com.zalnoren.mbs.services.da;

import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Removal arguments supported by Protocol Adapters.<br>
 */
@Version("1.0.0")
@SuppressWarnings("ALL")
public  enum RemoveArgument {

	/**
	 * Forces the device removal.
	 */
	FORCE,

	/**
	 * Postpones the device removal.
	 */
	POSTPONE,
	
	/**
	 * The same as FORCE but the device is also reset to factory default state.
	 */
	FORCE_RESET,

	/**
	 * The same as POSTPONE but the device is also reset to factory default state.
	 */
	POSTPONE_RESET;
}
