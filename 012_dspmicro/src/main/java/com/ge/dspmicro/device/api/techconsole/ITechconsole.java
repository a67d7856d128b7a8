package com.ge.dspmicro.device.api.techconsole;

/**
 * Provide access to the Shell interface.
 */
public interface ITechconsole {

	/** The Constant SERVICE_PID. */
	public static final String SERVICE_PID = "com.ge.dspmicro.device.techconsole";
	
	/** The Constant KEY_CONSOLE_ENABLED. */
	public static final String KEY_CONSOLE_ENABLED = SERVICE_PID + ".console.enabled";
	
	/**
	 * Checks if is console enabled.
	 *
	 * @return true, if is console enabled
	 */
	public boolean isConsoleEnabled();
}
