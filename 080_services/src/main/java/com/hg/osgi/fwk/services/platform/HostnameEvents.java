package com.hg.osgi.fwk.services.platform;

/**
 * Provides hostname events.
 * 
 */
public enum HostnameEvents {
	/**
	 * The actual value of the hostname is changed.
	 */
	CHANGED;
}
