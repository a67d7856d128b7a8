package com.zalnoren.mbs.services.sonos;

import java.util.Set;

/**
 * Defines and describe Group of devices. All publics actions that could be
 * performed for this group of devices will be performed by the coordinator of
 * this devices. Also the control actions implemented by the controls object for
 * this group will control the coordinator of this group
 */
public interface Group {
	/**
	 * @return PlayControl Object that defines the allowed public control for
	 *         playing and media information like start play, next pistch, stop
	 *         remove etc
	 */
	PlayControl getPlayControl();

	/**
	 * @return RendingControl Object that defines the allowed public control
	 *         like volume increase/ingrease or to get the current state of volume
	 */
	GroupRendingControl getRendingControl();

	/**
	 * @return PlayListControl Object that defines the allowed public control
	 *         for Playlists like create /delete/ add to this playLisr etc
	 */
	PlayListsControl getPlayListControl();

	/**
	 * @return Set<SonosDevice> returns the devices that are part of this group
	 */
	Set<SonosDevice> getDevices();

	/**
	 * add new devices to the group
	 * 
	 * @param deviceIds
	 */
	void addDevices(String... deviceIds );

	/**
	 * @return SonosDevice return the group coordinator that performs the action
	 *         for this gruop
	 */
	SonosDevice getCordinator();

	/**
	 * Removes the list of devices from the group if the are part of the group
	 * 
	 * @param deviceIds
	 */
	void removeDevices( String... deviceIds );
}
