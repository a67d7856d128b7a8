package com.zalnoren.mbs.services.sonos;

import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;
import com.zalnoren.mbs.services.sonos.modulus.SonosGroupInfo;

import java.util.List;

/**
 * This interface is common for all devices that are related to Sonos taxonomy
 */
public interface SonosDevice {
	/**
	 * @return PlayControl Object that defines the allowed public control for
	 *         playing, next pistch, stop remove etc
	 */
	PlayControl getPlayControl();

	/**
	 * @return RendingControl Object that defines the allowed public control
	 *         like volume increase/ingrease or to get the current state of
	 *         volume
	 */
	DeviceRendingControl getRendingControl();

	/**
	 * @return PlayListControl Object that defines the allowed public control
	 *         for Playlists like create/deleting this playlist etc
	 */
	PlayListsControl getPlayList();

	/**
	 * Reports whether this device is currently part of a group with other devices.
	 */
	boolean isJoined() throws SonosControllerException;

	/**
	 * Returns the ids of the devices this device is joined with.
	 */
	List<String> joinedWith() throws SonosControllerException;

	/**
	 * @return a public readable name of the device
	 * @throws SonosControllerException
	 */
	String getDeviceName() throws SonosControllerException;

	/**
	 * Set the name to the device.
	 * 
	 * @param name
	 * @param deviceId
	 * @param ipAddress
	 * @throws SonosControllerException
	 */
	void setDeviceName(String name, String deviceId, String ipAddress ) throws SonosControllerException;

	/**
	 * @return the information about the group of this device
	 */
	SonosGroupInfo getGroupInfo() throws SonosControllerException;

	/**
	 * @return If this device is coordinator or not coordinator means that it is
	 *         part of group
	 */
	boolean isCoordinator() throws SonosControllerException;

	/**
	 * @return id that can be used identification of the coordinator device in
	 *         his gruop
	 */
	String getCoordinator() throws SonosControllerException;

	/**
	 * @return a id that can be presented with the object of the device and if
	 *         the device is restarted the id should be the same
	 */
	String getDeviceId();

	/**
	 * @return the current ip address that be possible are given by the network
	 *         that could be used for the communication
	 */
	String getIpAddress();
}
