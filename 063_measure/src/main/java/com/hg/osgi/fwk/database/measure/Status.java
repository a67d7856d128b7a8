package com.hg.osgi.fwk.database.measure;

/**
 * Status of a measure
 */
public enum Status{
	
	/**
	 * Measure is recording
	 */
	RUNNING,
	
	/**
	 * Measure status is idle
	 */
	IDLE
}
