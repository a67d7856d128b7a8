package com.zalnoren.mbs.services.sonos;

import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;

/**
 * This interface defines the public control for the device coordinate volume.
 * Also all action for volume will be executed on this coordinate . Also the
 * mute who could be set will execute on the coordinate's devices
 */
public interface GroupRendingControl {
	/**
	 * 
	 * @return int The value of the volume of the group
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
    int getVolume() throws SonosControllerException;

	/**
	 * Check if the group is on mute or not.
	 * 
	 * @return true if it is mute and false other way
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	boolean isMuted() throws SonosControllerException;

	/**
	 * Set the volume to the group
	 * 
	 * @param volume
	 *            can be 0 to 100
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
    void setVolume(int volume) throws SonosControllerException;

	/**
	 * set the mute or unmute for the group
	 * 
	 * @param mute
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
    void setMute(boolean mute) throws SonosControllerException;

	/**
	 * set the mute true if it is false or false if it is true for the group
	 * 
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
    void switchMute() throws SonosControllerException;
}
