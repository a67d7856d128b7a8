package com.zalnoren.mbs.services.sonos;

import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;

/**
 * Control the volume , bass , treble for every device
 */
public interface DeviceRendingControl {
	/**
	 * get the bass level for device
	 */
    int getBass() throws SonosControllerException;
    /**
     * get the volume level for device
     * @return the volume level
     * @throws SonosControllerException
     */
    int getVolume() throws SonosControllerException;
    /**
     *
     * @return true if the device is muted
     * @throws SonosControllerException
     */
    boolean isMuted() throws SonosControllerException;
    /**
     * 
     * @param volume
     * @throws SonosControllerException
     */
    void setVolume(int volume) throws SonosControllerException;

    /**
     * Sets the mute state directly, unlike switchMute which flips whatever state the device
     * currently reports.
     */
    void setMute(boolean mute) throws SonosControllerException;
    /**
     * 
     * @throws SonosControllerException
     */
    void switchMute() throws SonosControllerException;

	/**
	 *
	 * @param bass
	 * @throws SonosControllerException
	 */
	void setBass(int bass) throws SonosControllerException;

	/**
	 *
	 * @return true if loudness is activated
	 * @throws SonosControllerException
	 */
	boolean isLoudnessActivated() throws SonosControllerException;

	/**
	 *
	 * @param loudness
	 * @throws SonosControllerException
	 */
	void setLoudness( boolean loudness ) throws SonosControllerException;

	/**
	 *
	 * @return the treble level
	 * @throws SonosControllerException
	 */
	int getTreble() throws SonosControllerException;

	/**
	 *
	 * @param treble
	 * @throws SonosControllerException
	 */
	void setTreble( int treble ) throws SonosControllerException;


}
