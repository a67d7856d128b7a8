/*
 * Pairs a camera stream profile name with a map of configuration keys to string values, and
 * CameraMediaConfiguration keeps a list of these as its current profiles. The name is stored as
 * given, while the map passes through ObjectUtils.clone both in the constructor and in
 * getProfileConfiguration. There are no setters, so both values are fixed at construction.
 */
package com.welvera.domovea.devices.objects;

import com.welvera.domovea.utils.ObjectUtils;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.Map;

/**
 * Camera profile class
 */
public class CameraStreamProfile {
	/**
	 * These names label both the constructor parameters and the getters for the annotations.
	 */
	private static final String PROPERTY_PROFILE_NAME = "profileName";
	private static final String PROPERTY_PROFILE_CONFIGURATION = "profileConfiguration";
	
	private String profileName;
	private Map<String, String> profileConfiguration;

	/**
	 * Complete constructor
	 * 
	 * @param pProfileName Camera profile name
	 * @param pProfileConfiguration Profile configuration
	 */
	@Constructor({PROPERTY_PROFILE_NAME, PROPERTY_PROFILE_CONFIGURATION})
	public CameraStreamProfile(String pProfileName, Map<String, String> pProfileConfiguration) {
		this.profileName = pProfileName;
		this.profileConfiguration = ObjectUtils.clone(pProfileConfiguration);
	}

	/**
	 * Get profile name
	 * 
	 * @return Name
	 */
	@Getter(PROPERTY_PROFILE_NAME)
	@Description("Get the profile name")
	public String getProfileName() {
		return profileName;
	}

	/**
	 * Getter for profile configuration
	 * 
	 * @return Profile configuration
	 */
	@Getter(PROPERTY_PROFILE_CONFIGURATION)
	@Description("Get the profile configuration")
	public Map<String, String> getProfileConfiguration() {
		return ObjectUtils.clone(this.profileConfiguration);
	}	
}
