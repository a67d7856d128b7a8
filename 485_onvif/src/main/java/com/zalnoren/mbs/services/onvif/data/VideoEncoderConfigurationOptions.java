package com.zalnoren.mbs.services.onvif.data;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Options for video encoder configuration.
 *
 */
@ProviderType
public interface VideoEncoderConfigurationOptions {
	
	/**
	 * Represents an int range.
	 * 
	 * @return the range.
	 */
	IntRange getQualityRange();
	
	/**
	 * Gets options for the JPEG encoder.
	 * 
	 * @return the JPEG options.
	 */
	JpegOptions getJpegOptions();
	
	/**
	 * Gets options for the MPEG-4 encoder.
	 * 
	 * @return the MPEG-4 options.
	 */
	Mpeg4Options getMpeg4Options();
	
	/**
	 * Gets options for the H.264 encoder.
	 * 
	 * @return the H.264 options.
	 */
	H264Options getH264Options();
	
	/**
	 * Nested interfaces are implicitly public and static. JPEG options have no GOV length range or
	 * profile list, unlike the MPEG-4 and H.264 options.
	 */
	interface JpegOptions {
		/**
		 * Gets the list of supported resolutions.
		 * 
		 * @return list of supported resolutions.
		 */
		List<Resolution> getResolutionsAvailable();
		
		/**
		 * Represents an int range.
		 * 
		 * @return framerate.
		 */
		IntRange getFramerateRange();
		
		/**
		 * Represents an int range.
		 * 
		 * @return encoding interval.
		 */
		IntRange getEncodingIntervalRange();
		
		/**
		 * Represents an int range.
		 * 
		 * @return bitrate.
		 */
		IntRange getBitrateRange();
	}
	
	/**
	 * Adds a govLength range and supported profile list to the JPEG fields. Chosen values for
	 * Mpeg4Configuration should fall within these ranges.
	 */
	interface Mpeg4Options {
		/**
		 * Gets the list of supported resolutions.
		 * 
		 * @return list of supported resolutions.
		 */
		List<Resolution> getResolutionsAvailable();
		
		/**
		 * Represents an int range.
		 * 
		 * @return govLength.
		 */
		IntRange getGovLengthRange();
		
		/**
		 * Represents an int range.
		 * 
		 * @return framerate.
		 */
		IntRange getFramerateRange();
		
		/**
		 * Represents an int range.
		 * 
		 * @return encoding interval.
		 */
		IntRange getEncodingIntervalRange();
		
		/**
		 * Gets the list of supported MPEG-4 profiles.
		 * 
		 * @return list of supported MPEG-4 profiles.
		 */
		List<Mpeg4Profile> getMpeg4ProfilesSupported();
		
		/**
		 * Represents an int range.
		 * 
		 * @return bitrate.
		 */
		IntRange getBitrateRange();
	}
	
	/**
	 * Same structure as Mpeg4Options, with H.264 profiles in place of MPEG-4 profiles.
	 */
	interface H264Options {
		/**
		 * Gets the list of supported resolutions.
		 * 
		 * @return list of supported resolutions.
		 */
		List<Resolution> getResolutionsAvailable();
		
		/**
		 * Represents an int range.
		 * 
		 * @return govLength.
		 */
		IntRange getGovLengthRange();
		
		/**
		 * Represents an int range.
		 * 
		 * @return framerate.
		 */
		IntRange getFramerateRange();
		
		/**
		 * Represents an int range.
		 * 
		 * @return encoding interval.
		 */
		IntRange getEncodingIntervalRange();
		
		/**
		 * Gets the list of supported H.264 profiles.
		 * 
		 * @return list of supported H.264 profiles.
		 */
		List<H264Profile> getH264ProfilesSupported();
		
		/**
		 * Represents an int range.
		 * 
		 * @return bitrate.
		 */
		IntRange getBitrateRange();
	}
}
