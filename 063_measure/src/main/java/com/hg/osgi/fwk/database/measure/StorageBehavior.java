package com.hg.osgi.fwk.database.measure;

/**
 * Possible behavior behind the storage capabilities.
 */
public enum StorageBehavior {

	
	/**
	 * Do nothing when the capacity is reached.
	 * 
	 * This can make the memory storage bad and grow too much.
	 */
	NONE,
	
	/**
	 * Remove older items.
	 */
	REMOVEOLDER,
	
	/**
	 * Stops the storage of measure items
	 */
	STOP,
	
	/**
	 * Clears every items
	 */
	CLEARALL,
	
	/**
	 * Remove sooner items
	 */
	REMOVESOONER
}
