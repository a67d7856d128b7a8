package com.zalnoren.mbs.services.sonos.modulus;

/**
 * All services that are available on the Sonos System
 */
public enum SonosServices {
	/**
	 * Event listeners receive one of these values to tell which map keys to read.
	 */
	PLAY_CONTROL_SERVICE,
	CURRENT_QUEUE_SERVICE,
	RENDERING_CONTROL_SERVICE,
	DEVICE_ADDED_SERVICE,
	DEVICE_REMOVED_SERVICE,
	DEVICE_PROPERTIES_SERVICE,
	SAVED_PLAYLIST_SERVICE,
	FAVORITE_PLAYLIST_SERVICE,
	GROUP_RENDERING_CONTROL_SERVICE,
	GROUP_ADDED_SERVICE,
	GROUP_REMOVED_SERVICE,
	GROUP_UPDATE_SERVICE
}
