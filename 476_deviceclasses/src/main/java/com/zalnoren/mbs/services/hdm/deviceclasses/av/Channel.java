package com.zalnoren.mbs.services.hdm.deviceclasses.av;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * Interface representing a <code>Channel</code> device.
 */
@Deprecated
public interface Channel {	
	/**
	 * The property key for the current channel.
	 */
	public static final String	PROPERTY_CHANNEL				= "channel";
	
	
	/**
	 * The operation keys for setting the previous and next channels.
	 */
	public static final String	OPERATION_UP					= "up";
	/**
	 * The operation key strings are matched exactly, so renaming a value breaks callers that
	 * invoke operations by key rather than through the methods.
	 */
	public static final String	OPERATION_DOWN					= "down";
	/**
	 * "previous" returns to the channel set before the current one, unlike "down", which steps to
	 * the next lower channel.
	 */
	public static final String	OPERATION_PREVIOUS				= "previous";
	
	
	
	/**
	 * Get the current number of the channel, or <code>-1</code> if no channel is set.
	 * 
	 * @return the current channel number.
	 * @throws HomeDeviceException if there is a problem obtaining the channel.
	 */
	public int getChannel()  throws HomeDeviceException ;
	
	/**
	 * Set number of the current channel.
	 * @param channel the channel number.
	 * @throws HomeDeviceException throws if there is no such channel or access to the channel is denied.
	 */
	public void setChannel(int channel) throws HomeDeviceException ;
	
	/**
	 * Set the next channel.
	 * 
	 * @throws HomeDeviceException throws if there were an error switching.
	 */
	public void up() throws HomeDeviceException ;
	
	/**
	 * Set the previous channel.
	 * 
	 * @throws HomeDeviceException throws if there were an error switching.
	 */
	public void down() throws HomeDeviceException ;
	
	/**
	 * Switch to the previous channel as set before the current one.
	 * 
	 * @throws HomeDeviceException where there were an error switching channel.
	 */
	public void previous() throws HomeDeviceException ;
}
