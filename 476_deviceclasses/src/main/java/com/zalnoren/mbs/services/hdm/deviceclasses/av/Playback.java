package com.zalnoren.mbs.services.hdm.deviceclasses.av;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * Interface representing a <code>Playback</code> device.
 */
@Deprecated
public interface Playback {
	
	/**
	* Supported playing states.
	*/
	public static final int STATE_STOPPED					= 1;
	/**
	 * The state codes start at 1, so a 0 from getState matches none of the listed states.
	 */
	public static final int STATE_PLAYING					= 2;
	/**
	 * Paused and stopped are separate states, so a device may need both codes handled on resume.
	 */
	public static final int STATE_PAUSED					= 3;
	/**
	 * The state names differ from the operation keys: FORWARD pairs with "forward" and REVERSED
	 * pairs with "reverse".
	 */
	public static final int STATE_FORWARD					= 4;
	/**
	 * Keep these values distinct and stable, because callers compare getState results against
	 * them.
	 */
	public static final int STATE_REVERSED					= 5;
	
	/**
	 * Property for obtaining current playing state.
	 */
	public static final String PROPERTY_STATE					= "state";
	
	/**
	 * Operation keys for changing the playing state.
	 */
	public static final String OPERATION_PLAY					= "play";
	/**
	 * Each operation key matches the method of the same name in this interface.
	 */
	public static final String OPERATION_STOP					= "stop";
	/**
	 * Pause keeps the playback position, which is how it differs from stop.
	 */
	public static final String OPERATION_PAUSE					= "pause";
	/**
	 * The key is "reverse", although the matching state constant is named REVERSED.
	 */
	public static final String OPERATION_REVERSE				= "reverse";
	/**
	 * Forward means fast forward, leading to STATE_FORWARD rather than STATE_PLAYING.
	 */
	public static final String OPERATION_FORWARD				= "forward";
	
	
	/**
	 * Get the current state of this playback device (one of the following: stopped, playing, paused, fast, reverse).
	 *
	 * @return The current playback state
	 * 
	 * @throws HomeDeviceException if there is a problem obtaining the state.
	 */
	public int getState() throws HomeDeviceException;
	
	
	/**
	 * Start playback
	 * 
	 * @throws HomeDeviceException if there is a problem with playback starting.
	 */
	public void play() throws HomeDeviceException;
	
	/**
	 * Stop playback.
	 * 
	 * @throws HomeDeviceException if there is a problem with stopping playback.
	 */
	public void stop() throws HomeDeviceException;
	
	/**
	 * Pause playback.
	 * 
	 * @throws HomeDeviceException if there is a problem with pausing playback.
	 */
	public void pause() throws HomeDeviceException;
	
	/**
	 * Reverse playback.
	 * 
	 * @throws HomeDeviceException if there is a problem with reversing playback.
	 */
	public void reverse() throws HomeDeviceException;
	
	/**
	 * Fast forward play back.
	 * 
	 * @throws HomeDeviceException if there is a problem with fast forwarding playback.
	 */
	public void forward() throws HomeDeviceException;

}
