package com.zalnoren.mbs.services.cameras.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.util.Map;

/**
 * Specifies the Profile presence device class to be supported by {@code CameraAdapter}.
 */
@Deprecated
public interface ProfilesProvider {
	// Specifies video profile type.
	static final String VIDEO_TYPE    		= "video";
	// Specifies image profile type.
	static final String IMAGE_TYPE        	= "image";

	// Specifies the name property.
	static final String NAME 		  		= "name";
	// Specifies the type property (video/image).
	static final String TYPE        		= "type";
	// Specifies the encoding property.
	static final String ENCODING    		= "encoding";
	// Specifies the resolution property.
	static final String RESOLUTION  		= "resolution";
	// Specifies the FPS property.
	static final String FPS					= "fps";
	// Specifies the compression property.
	static final String COMPRESSION 		= "compression";
	// Specifies the quality property.
	static final String QUALITY     		= "quality";
	// Specifies the bitrate property.
	static final String BITRATE     		= "bitrate";

	// Specifies listStreamProfiles HDM operation.
	static final String OPERATION_LIST_PROFILE_NAMES	= "listStreamProfiles";
	// Specifies getStreamProfile HDM operation.
	static final String OPERATION_GET_PROFILE			= "getStreamProfile";
	// Specifies updateStreamProfile HDM operation.
	static final String OPERATION_UPDATE_PROFILE		= "updateStreamProfile";

	/**
	 * Updates the supplied profile.
	 *
	 * @param name the name of the profile.
	 * @param profile the profile properties.
	 * @throws HomeDeviceException if updating the profile fails.
	 */
	void updateStreamProfile(String name, Map profile) throws HomeDeviceException;

	/**
	 * Returns the properties of the supplied profile.
	 *
	 * @param name the name of the profile.
	 * @throws HomeDeviceException if getting the profile properties fails.
	 * @return the properties of the profile.
	 */
	Map getStreamProfile(String name) throws HomeDeviceException;

	/**
	 * Returns a list of the names of the supported profiles.
	 *
	 * @param parameters parameters for selecting the profiles.
	 * @return a list of the names of the supported profiles
	 * @throws HomeDeviceException if getting the profiles names fails.
	 */
	String[] listStreamProfiles(Map parameters) throws HomeDeviceException;

}
