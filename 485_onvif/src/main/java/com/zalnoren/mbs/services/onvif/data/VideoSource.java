package com.zalnoren.mbs.services.onvif.data;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Data type that represents a video source.
 *
 */
@ProviderType
public interface VideoSource {
	
	/**
	 * Gets the video source token.
	 * 
	 * @return the token of the video source.
	 */
	String getToken();
	
	/**
	 * Gets the frame rate.
	 * 
	 * @return the frame rate in frames per second.
	 */
	float getFramerate();
	
	/**
	 * Gets the video source width.
	 * 
	 * @return the width of the video source.
	 */
	int getWidth();
	
	/**
	 * Gets the video source height.
	 * 
	 * @return the height of the video source.
	 */
	int getHeight();
}
