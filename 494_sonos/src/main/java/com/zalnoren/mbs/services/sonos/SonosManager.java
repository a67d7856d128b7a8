package com.zalnoren.mbs.services.sonos;

import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;

import java.util.Set;

/**
 * <p>
 * SonosManager Interface describe interaction with all found Sonos devices on
 * the land. Via use of event listeners the devices state could be follow for
 * each service of Sonos devices. The devices <b>events</b> can be observed on
 * 2 main types:
 * 
 * <ul>
 * <li><b>SonosEventDeviceListener - </b>listener for device events that could
 * be add via the methods of SonosManager addDeviceListener and
 * removeDeviceListener</li>
 * 
 * <li><b>SonosEventGroupListener - </b>listener for group/coordinator events
 * that could be add via the methods of SonosManager addGroupListener and
 * removeGroupListener</li>
 * </ul>
 */
public interface SonosManager {
	/**
	 * Allows to request of all available devices
	 * 
	 * @return the all found devices, represented as SonosDevice classes
	 */
    Set<SonosDevice> getAllDevices();

	/**
	 * @return Sets of groups that are presented on the current land. Group
	 *         class represent the association of the different devices on the
	 *         land
	 */
    Set<Group> getAllGroups();

	/**
	 * Creates a group of devices
	 * 
	 * @param groupName
	 *            the name of the group that will be created
	 * @param deviceIds
	 *            the ids of the devices that will be added to the group
	 * @throws SonosControllerException
	 */
    void createGroup(String groupName, String... deviceIds ) throws SonosControllerException;

	/**
	 * @param groupId
	 *            delete the group based on given id as identification of the
	 *            group
	 */
    void deleteGroup(String groupId);

	/**
	 * Adding the listener of the Sonos Devices Events the list of the events
	 * that could be received on this listener are described on the
	 * "SonosEventDeviceListener"
	 * 
	 * @param deviceEventListener
	 *            the listener to add
	 */
    void addDeviceListener(SonosEventDeviceListener deviceEventListener);

	/**
	 * Removes the listener of the Sonos Devices Events
	 * 
	 * @param deviceEventListener
	 *            the listener to remove
	 */
    void removeDeviceListener(SonosEventDeviceListener deviceEventListener);

	/**
	 * Adding the listener of the Sonos Groups Events the list of the events
	 * that could be received on this listener are described on the
	 * "SonosEventGroupListener"
	 * 
	 * @param groupEventListener
	 *            the listener to add
	 */
    void addGroupListener(SonosEventGroupListener groupEventListener);

	/**
	 * Removes the listener of the Sonos Groups Events
	 * 
	 * @param groupEventListener
	 *            the listener to remove
	 */
    void removeGroupListener(SonosEventGroupListener groupEventListener);
}
