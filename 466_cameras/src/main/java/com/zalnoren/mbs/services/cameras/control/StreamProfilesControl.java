package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;

import java.util.Map;

/**
 * Control for getting video or image stream profiles. 
 * 
 *
 */
public interface StreamProfilesControl extends CameraControl {
	
	/** 
	 * If in the <code>props</code> of the {@link StreamProfilesControl#list(Map)} method, the stream
	 * profile need to be specified, the key for it should be this, in order to be properly handled from the streams control
	 */
	public static final String STREAM_PROFILE = "profile";

	/**
	 * Get the list of defined encoders in the camera.
	 * @param props the meta data for lookup.All the properties that are supported from the current stream profile can be set as filters EXCEPT
	 * the name of the profile!
	 * @return  the array with stream profiles names
	 * @throws CameraException
	 */
	public String[] list(Map props) throws CameraException;
	
	/**
	 * Returns the profile properties for the specific stream profile or <code>null</code>
	 * if there is no such profile in the list of stream profiles
	 * @param name the name of the stream profile
	 * @return the profile properties
	 */
	public StreamProfile getProfile(String name) throws CameraException;

	/**
	 * Add a new or update an existing stream profile.
	 * @param props the profile to be added or updated. This must be with name or the operation will fail,
	 * since there is not unique way for the identication of the stream and the whole list of the properties have to
	 * be update
	 */
	public void updateProfile(StreamProfile props) throws CameraException;
	
	/**
	 * Clear the in memory cache for the stream profiles in order to request the actual list from the camera when the profiles are loaded
	 */
	public void clearProfilesCache();
}
