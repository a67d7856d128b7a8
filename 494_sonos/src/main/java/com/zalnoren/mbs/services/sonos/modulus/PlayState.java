package com.zalnoren.mbs.services.sonos.modulus;

/**
 * Represent the play state of the device
 */
public enum PlayState {
	/**
	 * UNKNOWN covers any state outside the other five.
	 */
	ERROR, STOPPED, PLAYING, PAUSED_PLAYBACK, TRANSITIONING, UNKNOWN
}
