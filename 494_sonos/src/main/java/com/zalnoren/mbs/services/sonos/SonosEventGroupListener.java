package com.zalnoren.mbs.services.sonos;

import com.zalnoren.mbs.services.sonos.modulus.SonosServices;

import java.util.Map;

/**
 * Public Events that are fired for the available groups. For the event types
 * please look for the SonosServices object.
 * 
 * The event for gruops service handled by this listener are:
 * <ul>
 * <li>GROUP_RENDERING_CONTROL_SERVICE_KYE_VOLUME -> new volume for the
 * group</li>
 * </ul>
 * <ul>
 * <li>GROUP_RENDERING_CONTROL_SERVICE_KYE_MUTE -> mute change for the gruop</li>
 * </ul>
 * <ul>
 * <li>GROUP_ADDED_SERVICE_KYE -> added group</li>
 * </ul>
 * <ul>
 * <li>GROUP_UPDATED_SERVICE_KYE -> updated group</li>
 * </ul>
 * <ul>
 * <li>GROUP_REMOVED_SERVICE_KYE -> removed group</li>
 * </ul>
 */

public interface SonosEventGroupListener {
	/**
	 * Volume of the group
	 */
	public static final String GROUP_RENDERING_CONTROL_SERVICE_KYE_VOLUME = "Volume";
	/**
	 * Mute action for the group
	 */
	public static final String GROUP_RENDERING_CONTROL_SERVICE_KYE_MUTE = "Mute";

	/**
	 * the current track
	 */
	public static final String GROUP_PLAY_CONTROL_SERVICE_KYE_CURRENT_TRACK = "currentTrack";
	/**
	 * the play state of the current running play/track/station
	 */
	public static final String GROUP_PLAY_CONTROL_SERVICE_KYE_STATE = "playState";
	/**
	 * the play mode of the current playing contents
	 */
	public static final String GROUP_PLAY_CONTROL_SERVICE_KYE_MODE = "playMode";
	/**
	 * the queue number for this group
	 */
	public static final String GROUP_PLAY_CONTROL_SERVICE_KYE_TRACKS_NUMBER = "tracksNumber";
	/**
	 * new gruop added
	 */
	public static final String GROUP_ADDED_SERVICE_KYE = "Group";
	/**
	 * if changes on same devices that are part of the gruop
	 */
	public static final String GROUP_UPDATED_SERVICE_KYE = "Group";
	/**
	 * group removed
	 */
	public static final String GROUP_REMOVED_SERVICE_KYE = "Group";

	/**
	 * @param groupId
	 *            id of the group that represent the related changes
	 * @param service
	 *            the type of the servic that the give map/event related related
	 *            it
	 * @param event
	 *            the event map. The keys should be as follows: <br>
	 *            <ul>
	 *            <li>GROUP_RENDERING_CONTROL_SERVICE_KYE_VOLUME -> new volume
	 *            for the group</li>
	 *            </ul>
	 *            <ul>
	 *            <li>GROUP_RENDERING_CONTROL_SERVICE_KYE_MUTE -> mute change
	 *            for the group</li>
	 *            </ul>
	 *            <ul>
	 *            <li>GROUP_ADDED_SERVICE_KYE -> added group</li>
	 *            </ul>
	 *            <ul>
	 *            <li>GROUP_UPDATED_SERVICE_KYE -> updated group</li>
	 *            </ul>
	 *            <ul>
	 *            <li>GROUP_REMOVED_SERVICE_KYE -> removed group</li>
	 *            </ul>
	 */
	void notifySonosPEventGroup(String groupId ,SonosServices service, Map<String, Object> event);
}
