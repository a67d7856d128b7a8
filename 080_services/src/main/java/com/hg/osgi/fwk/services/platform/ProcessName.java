package com.hg.osgi.fwk.services.platform;

/**
 * Used to refer to existing process which state we want to change or get.
 * 
 *
 */
public enum ProcessName {
	
	/**
	 * The ssh process.
	 */
	SSH;
}
