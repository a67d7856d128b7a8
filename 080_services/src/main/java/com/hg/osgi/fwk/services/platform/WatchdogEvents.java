package com.hg.osgi.fwk.services.platform;

/**
 * Provides watchdog events.
 * 
 */
public enum WatchdogEvents {
	/**
	 * The actual value of the watchdog state is changed.
	 */
	STATE_CHANGED;
	
   }
