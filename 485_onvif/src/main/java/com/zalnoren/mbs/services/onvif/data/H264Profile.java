package com.zalnoren.mbs.services.onvif.data;

/**
 * H264 Profiles.
 *
 */
public enum H264Profile {
		/**
		 * Baseline profile.
		 */
		BASELINE,
		/**
		 * Main profile.
		 */
		MAIN,
		/**
		 * Extended profile.
		 */
		EXTENDED,
		/**
		 * High profile.
		 */
		HIGH,
	}
