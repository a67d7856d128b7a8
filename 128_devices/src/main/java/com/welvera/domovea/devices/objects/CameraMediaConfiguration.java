/*
 * Holds a camera's available image and video resolutions, each a map from a mode key to an array
 * of resolution strings, plus the list of stream profiles in use. Values enter only through the
 * constructor and leave only through the three getters. The constructor and each getter pass the
 * collection through ObjectUtils.clone instead of handing over the stored field. The same
 * property-name constants label the constructor parameters and the getters, so the annotations
 * pair each constructor argument with its getter.
 */
package com.welvera.domovea.devices.objects;

import com.welvera.domovea.utils.ObjectUtils;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.List;
import java.util.Map;

/**
 * Camera configuration bean
 */
public class CameraMediaConfiguration {
	private static final String PROPERTY_AVAILABLE_IMAGE_RESOLUTIONS = "availableImageResolutions";
	private static final String PROPERTY_AVAILABLE_VIDEO_RESOLUTIONS = "availableVideoResolutions";
	private static final String PROPERTY_CURRENT_PROFILES = "currentProfiles";
	
	private Map<String, String[]> availableImageResolutions;
	private Map<String, String[]> availableVideoResolutions;
	private List<CameraStreamProfile> currentProfiles;
	
	/**
	 * Complete constructor
	 * 
	 * @param pAvailableImageResolutions Available image resolutions
	 * @param pAvailableVideoResolutions Available video resolutions
	 * @param pCurrentProfiles Existing profiles
	 */
	@Constructor({PROPERTY_AVAILABLE_IMAGE_RESOLUTIONS, PROPERTY_AVAILABLE_VIDEO_RESOLUTIONS, PROPERTY_CURRENT_PROFILES})
	public CameraMediaConfiguration(Map<String, String[]> pAvailableImageResolutions, Map<String, String[]> pAvailableVideoResolutions, List<CameraStreamProfile> pCurrentProfiles) {
		// Each argument goes through ObjectUtils.clone before it is stored, and the getters repeat
		// this on the way out.
		this.availableImageResolutions  = ObjectUtils.clone(pAvailableImageResolutions);
		this.availableVideoResolutions  = ObjectUtils.clone(pAvailableVideoResolutions);
		this.currentProfiles = ObjectUtils.clone(pCurrentProfiles);
	}

	/**
	 * Get available image resolutions
	 * 
	 * @return Map mode / resolutions
	 */
	@Getter(PROPERTY_AVAILABLE_IMAGE_RESOLUTIONS)
	@Description("Get the available image resolutions")
	public Map<String, String[]> getAvailableImageResolutions() {
		return ObjectUtils.clone(this.availableImageResolutions);
	}

	/**
	 * Get available video resolutions
	 * 
	 * @return Map mode / resolutions
	 */
	@Getter(PROPERTY_AVAILABLE_VIDEO_RESOLUTIONS)
	@Description("Get the available video resolutions")
	public Map<String, String[]> getAvailableVideoResolutions() {
		return ObjectUtils.clone(availableVideoResolutions);
	}

	/**
	 * Getter for current profiles
	 * 
	 * @return Current profiles in use
	 */
	@Getter(PROPERTY_CURRENT_PROFILES)
	@Description("Get the current profiles")
	public List<CameraStreamProfile> getCurrentProfiles() {
		// The profiles list also goes through ObjectUtils.clone, and each CameraStreamProfile
		// element in turn exposes its configuration map only through its own cloning getter.
		return ObjectUtils.clone(this.currentProfiles);
	}
}
