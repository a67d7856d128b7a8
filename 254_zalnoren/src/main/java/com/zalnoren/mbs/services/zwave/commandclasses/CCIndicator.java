package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Indicator Command Class.
 * 
 * 
 */
@ProviderType
public interface CCIndicator extends ZWaveCommandClass {
	/** Command class id */
	public final static int COMMAND_CLASS_INDICATOR = 0x87;
	
	/** Class version */
	public final static int SUPPORTED_VERSION = 1;
	
	/** Class constants */
	public final static int INDICATOR_SET = 1, 
		INDICATOR_GET = 2,
		INDICATOR_REPORT = 3;
	
	/**
	 * Set the indicator to the specific <code>'value'</code>
	 * @param value     The new value
	 * @exception java.io.IOException
	 */
	public void set(int value) throws IOException;
	
	/**
	 * Retrieves the value of the indicator
	 * @return <code>int</code>.
	 * @exception java.io.IOException
	 */
	public int get() throws IOException;
}
