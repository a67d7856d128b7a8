package com.zalnoren.mbs.services.hdm.deviceclasses.av;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * Interface representing a <code>Playlist</code> device.
 */
@Deprecated
public interface Playlist {	
	/**
	 *Playlist properties flags.
	 */
	public static final String PROPERTY_SHUFFLE					= "shuffle";
	/**
	 * Shuffle and repeat are independent boolean flags, so both may be on at the same time.
	 */
	public static final String PROPERTY_REPEAT					= "repeat";
	
	/**
	 * Operation keys for moving to next and previous playlist items.
	 */
	public static final String OPERATION_NEXT					= "next";
	/**
	 * This key has the same string as Channel's OPERATION_PREVIOUS, so the interface type must
	 * tell the two apart.
	 */
	public static final String OPERATION_PREVIOUS				= "previous";
	
	
	
	/**
	 * Switch to the next item in the playlist.
	 * 
	 * @throws HomeDeviceException if an error occurred switching to the next item.
	 */
	public void next() throws HomeDeviceException ;
	
	/**
	 * Switch to the previous item in the playlist.
	 * 
	 * @throws HomeDeviceException if an error occurred switching to the previous item.
	 */
	public void previous() throws HomeDeviceException ;
	
	/**
	 * Set shuffle play mode on and off.
	 * Passing true turns on shuffle mode which means that items in the playlist will be played in random order. 
	 * @param shuffle the shuffling play mode.
	 * @throws HomeDeviceException if there is a problem with setting the shuffle mode.
	 */
	public void setShuffle(boolean shuffle) throws HomeDeviceException ;
	
	/**
	 * Get the value which indicates that the playlist will be played in a shuffle mode.
	 * 
	 * @return  <code>true</code> if this playlist is in shuffle mode (playing items in random order); <code>false</code> otherwise. 
	 * @throws HomeDeviceException if there is a problem with retrieving the shuffle mode.
	 */
	public boolean getShuffle() throws HomeDeviceException ;
	
	/**
	 * Set the playlist repeat mode. If set to true the playlist will be repeated from the beginning.
	 * 
	 * @param repeat  the new repeat mode
	 * @throws HomeDeviceException if there is a problem with setting the repeat mode.
	 */
	public void setRepeat(boolean repeat) throws HomeDeviceException ;
	
	/**
	 * Get the value which indicates that the playlist will be played in a repeat mode.
	 * 
	 * @return  <code>true</code> if this playlist is in repeat mode (playing items in same order in endless loop); <code>false</code> otherwise.
	 * @throws HomeDeviceException if there is a problem with retrieving the repeat mode.
	 */
	public boolean getRepeat() throws HomeDeviceException ;
}
