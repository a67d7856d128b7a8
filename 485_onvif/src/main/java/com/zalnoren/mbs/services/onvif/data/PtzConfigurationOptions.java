package com.zalnoren.mbs.services.onvif.data;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * PTZ configuration options from a particular video source.
 */
@ProviderType
public interface PtzConfigurationOptions {
	
	/**
	 * Gets supported coordinate systems and the range along the x-axis of the
	 * corresponding position space.
	 * 
	 * @return list of supported coordinate systems.
	 */
	List<Space2D> getAbsolutePantTiltPositionSpace();
	
	/**
	 * Gets supported coordinate systems and the range along the x-axis of the
	 * corresponding position space.
	 * 
	 * @return list of supported coordinate systems.
	 */
	List<Space1D> getAbsoluteZoomPositionSpace();
	
	/**
	 * Gets supported coordinate systems and the range along the x-axis of the
	 * corresponding translation space.
	 * 
	 * @return list of supported coordinate systems.
	 */
	List<Space2D> getRelativePanTiltTranslationSpace();
	
	/**
	 * Gets supported coordinate systems and the range along the x-axis of the
	 * corresponding translation space.
	 * 
	 * @return list of supported coordinate systems.
	 */
	List<Space1D> getRelativeZoomTranslationSpace();
	
	/**
	 * Gets supported coordinate systems and the range along the x-axis of the
	 * corresponding velocity space.
	 * 
	 * @return list of supported coordinate systems.
	 */
	List<Space2D> getContinuousPanTiltVelocitySpace();
	
	/**
	 * Gets supported coordinate systems and the range along the x-axis of the
	 * corresponding velocity space.
	 * 
	 * @return list of supported coordinate systems.
	 */
	List<Space1D> getContinuousZoomVelocitySpace();
	
	/**
	 * Gets supported coordinate systems and the range along the x-axis of the
	 * corresponding speed space.
	 * 
	 * @return list of supported coordinate systems.
	 */
	List<Space1D> getPanTiltSpeedSpace();
	
	/**
	 * Gets supported coordinate systems and the range along the x-axis of the
	 * corresponding speed space.
	 * 
	 * @return list of supported coordinate systems.
	 */
	List<Space1D> getZoomSpeedSpace();
	
	/**
	 * Returns the range of supported Timeout values.
	 * 
	 * @return int range or null.
	 */
	IntRange getPtzTimeout();

}
