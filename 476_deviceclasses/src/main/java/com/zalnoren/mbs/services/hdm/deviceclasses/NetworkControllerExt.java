package com.zalnoren.mbs.services.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * Device class of a network's controller: its mode (1 is the normal mode), how long a mode lasts and how
 * much of it remains, and a reset of the network.
 */
@Deprecated
public interface NetworkControllerExt extends Actuator {

	/**
	 * The mode is passed as a byte here but as an int to the duration methods.
	 */
	public byte getMode() throws HomeDeviceException;

	public void setMode(byte mode) throws HomeDeviceException;

	/**
	 * @return the time the mode lasts once set, in milliseconds
	 */
	public long getModeDuration(int mode) throws HomeDeviceException;

	/**
	 * The duration is in milliseconds, the same unit getModeDuration returns.
	 */
	public void setModeDuration(int mode, long duration) throws HomeDeviceException;

	/**
	 * @return the time left in the current mode in milliseconds, or -1 if it has no end
	 */
	public long getModeRemainingTime() throws HomeDeviceException;

	public void reset() throws HomeDeviceException;
}
