package com.zalnoren.mbs.services.sonos.modulus;

/**
 * Class that represent the play modes
 */
public enum PlayMode {
	/**
	 * Constant names are matched by code elsewhere, so renaming them breaks that matching.
	 */
	NORMAL, REPEAT_ONE, REPEAT_ALL, SHUFFLE, SHUFFLE_NOREPEAT
}
