package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 *  The Basic Command Class provides a greatest common denominator Z-Wave control command class to control a Central Controller as well as End Nodes. 
 */

@ProviderType
public interface CCBasic extends ZWaveCommandClass {

	
	// Command Class id
	static final int COMMAND_CLASS_BASIC = 0x20;

	// Basic value 
	static final int SET = 0x01; 
	/**
	 * Command ids within the Basic command class.
	 */
	static final int GET = 0x02; 
	static final int REPORT = 0x03; 
	
	
	/**
	 * Set a the Node Id value.
	 * @param value is an unsigned byte value in the range 0..100
	 */
	public void set(int value)throws java.io.IOException;
	/**
	 * Get the last Node Report Id Value.
	 * @return The last unsigned byte Value Report in the range
	 */
	public int get() throws java.io.IOException;

}
