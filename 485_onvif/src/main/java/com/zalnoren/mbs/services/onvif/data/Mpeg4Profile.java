package com.zalnoren.mbs.services.onvif.data;

/**
 * Mpeg4 profiles.
 *
 */
public enum Mpeg4Profile {
		/**
		 * Simple profile.
		 */
		SP,
		/**
		 * Advanced simple profile.
		 */
		ASP
	}
