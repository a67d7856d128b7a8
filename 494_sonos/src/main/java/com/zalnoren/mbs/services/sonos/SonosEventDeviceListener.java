package com.zalnoren.mbs.services.sonos;

import com.zalnoren.mbs.services.sonos.modulus.SonosServices;

import java.util.Map;

/**
 * Use this interface to register for event from the Sonos devices. The event
 * for devices services handled by this listener are :
 * <ul>
 * <li>DEVICE_PROPERTIES_SERVICE_KYE_NAME-> name</li>
 * </ul>
 * <ul>
 * <li>DEVICE_ADDED_SERVICE_KYE -> new devive and SonosDevice object</li>
 * </ul>
 * <ul>
 * <li>DEVICE_REMOVED_SERVICE_KYE -> removed device and SonosDevice object</li>
 * </ul>
 */
public interface SonosEventDeviceListener {
	/**
	 * Volume
	 */
	public static final String RENDERING_CONTROL_SERVICE_KYE_VOLUME = "Volume";
	/**
	 * Mute
	 */
	public static final String RENDERING_CONTROL_SERVICE_KYE_MUTE = "Mute";
	/**
	 * Loudness
	 */
	public static final String RENDERING_CONTROL_SERVICE_KYE_LOUDNESS = "Loudness";
	/**
	 * Treble
	 */
	public static final String RENDERING_CONTROL_SERVICE_KYE_TREBLE = "Treble";
	/**
	 * Bass
	 */
	public static final String RENDERING_CONTROL_SERVICE_KYE_BASS = "Bass";
	/**
	 * Renaming events. The action in this event will be return the event
	 * information for new rename that has happen
	 */
	public static final String DEVICE_PROPERTIES_SERVICE_KYE_NAME = "deviceName";
	/**
	 * the current track
	 */
	public static final String PLAY_CONTROL_SERVICE_KYE_CURRENT_TRACK = "currentTrack";
	/**
	 * the play state of the current running play/track/station
	 */
	public static final String PLAY_CONTROL_SERVICE_KYE_STATE = "playState";
	/**
	 * the play mode of the current playing contents
	 */
	public static final String PLAY_CONTROL_SERVICE_KYE_MODE = "playMode";
	/**
	 * the queue number for this device
	 */
	public static final String PLAY_CONTROL_SERVICE_KYE_TRACKS_NUMBER = "tracksNumber";
	/**
	 * new device added
	 */
	public static final String DEVICE_ADDED_SERVICE_KYE = "SonosDevice";
	/**
	 * device removed
	 */
	public static final String DEVICE_REMOVED_SERVICE_KYE = "SonosDevice";

	/**
	 * @param deviceId
	 *            the id of the device that is related to this changes
	 * @param service
	 *            the type of the servic that the give map/event related to it
	 * @param event
	 *            the event map. The keys should be as follows:
	 *            <ul>
	 *            <li>DEVICE_PROPERTIES_SERVICE_KYE_NAME-> name</li>
	 *            </ul>
	 *            <ul>
	 *            <li>DEVICE_ADDED_SERVICE_KYE -> new devive and SonosDevice
	 *            object</li>
	 *            </ul>
	 *            <ul>
	 *            <li>DEVICE_REMOVED_SERVICE_KYE -> removed device and
	 *            SonosDevice object</li>
	 *            </ul>
	 */
	void notifySonosPEventDevice(String deviceId, SonosServices service, Map<String, Object> event);
}
