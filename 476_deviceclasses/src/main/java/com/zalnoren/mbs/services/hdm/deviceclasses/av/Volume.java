package com.zalnoren.mbs.services.hdm.deviceclasses.av;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * Interface representing a <code>Volume</code> device.
 * 
 */
@Deprecated
public interface Volume {
	
	/**
	 * Property keys for setting and getting the current volume level, and whether the volume is muted.
	 */
	public static final String PROPERTY_VOLUME		= "volume";
	/**
	 * "muted" is stored separately from "volume", so muting leaves the level unchanged.
	 */
	public static final String PROPERTY_MUTED		= "muted";
	
	/**
	 * Operation keys for muting volume, increasing and decreasing it.
	 */
	public static final String OPERATION_MUTE		= "mute";
	/**
	 * volumeUp also unmutes and sets the level to 1 when no level is set.
	 */
	public static final String OPERATION_VOLUME_UP	= "volumeUp";
	/**
	 * The stated level range is 0 to 100.
	 */
	public static final String OPERATION_VOLUME_DOWN= "volumeDown";
	
	/**
	 * Get current volume level.
	 * 
	 * @return the current volume level
	 * @throws HomeDeviceException if the the value of the property is <code>null</code>.
	 */
	public int getVolume() throws HomeDeviceException ;
	
	/**
	 * Set new volume level.
	 * 
	 * @param level stared between 0 and 100
	 * @throws HomeDeviceException  if there's a problem with setting volume level or the level is either out of bounds.
	 */
	public void setVolume(int level) throws HomeDeviceException ;
	
	/**
	 * If set to TRUE, the volume will be muted.
	 * 
	 * @param value boolean value of whereas the volume will be 'muted' or not.
	 * @throws HomeDeviceException if there's a problem with setting volume state, property is <code>null</code> or value isn't for boolean state.
	 */
	public void setMuted(boolean value) throws HomeDeviceException ;
	
	/**
	 * Get the state of the volume.
	 *
	 * @return TRUE If the volume is muted, FALSE otherwise.
	 * @throws HomeDeviceException if the value of the 'muted' property is <code>null</code>.
	 */
	public boolean getMuted() throws HomeDeviceException ;
	
	/**
	 * Toggle the volume.
	 * It will either mute the volume or unmute it, depending on the current state of volume - muted or not.
	 * @throws HomeDeviceException if there's a problem with setting volume state or the 'muted' property is <code>null</code>.
	 */
	public void mute()throws HomeDeviceException ;
	
	/**
	 * Increase the volume.
	 * If no volume level is set - set it to 1.
	 * If the volume is muted - unmute it.
	 * @throws HomeDeviceException if there's a problem with setting volume level.
	 */
	public void volumeUp()throws HomeDeviceException  ;
	
	/**
	 * Decrease the volume level.
	 * @throws HomeDeviceException if there's a problem with setting volume level.
	 */
	
	public void volumeDown()throws HomeDeviceException ;
}
