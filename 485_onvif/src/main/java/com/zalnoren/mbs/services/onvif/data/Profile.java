package com.zalnoren.mbs.services.onvif.data;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A media profile, which describes the characteristics of a media stream.
 */
@ProviderType
public interface Profile {
	/**
	 * Returns the unique identifier of this Profile.
	 *
	 * @return the token
	 */
	String getToken();

	/**
	 * Returns whether or not the Profile is read-only or can be changed once
	 * created. When on a device the profile is fix on one encoder (main or sub.),
	 * the profile is respective fix.
	 *
	 * @return is read-only
	 */
	boolean isFixed();

	/**
	 * Returns a user readable name.
	 *
	 * @return name
	 */
	String getName();

	/**
	 * Return video configuration. The video encoder configuration. Its value is
	 * <tt>Null</tt> if the Profile is not fix and the client didn't configure any
	 * video.
	 *
	 * @return video encoder configuration
	 */
	VideoEncoderConfiguration getVideoEncoderConfiguration();

	/**
	 * Returns PTZ configuration. The PTZ configuration contains default values to
	 * be used if the Profile is used for PTZ but no other PTZ parameter are
	 * configured.
	 *
	 *
	 * @return the pTZ configuration which have multiple configuration parameters
	 */
	PtzConfiguration getPtzConfiguration();
}
