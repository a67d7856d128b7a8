/*
 * Holds an error code and message together and exposes them read-only, with no validation. The
 * device reader passes null for the message when its message bit is clear.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

/**
 * Wrapper for error's code and message.
 */
public class HomeDeviceError16 
{
	public static final int 
	DEVICE_NOT_ACCESSIBLE = 2002,
	DEVICE_BROKEN = 2004,
	DEVICE_DATA_INSUFFICIENT = 2006,
	DEVICE_COMMUNICATION_ERROR = 2007,
	NO_PROTOCOL_ADAPTER = 2008,
	IN_DUTY_CYCLE = 2009,
	CONFIGURATION_NOT_APPLIED = 2011,
	CONFIGURATION_NOT_VALID = 2013,
	DEVICE_REMOVED_LOCALLY = 2014
	;
	 
	private int    code;
	private String message;
	
	public HomeDeviceError16(int code, String message) 
	{
		this.code = code;
		this.message = message;
	}
	
	public int getCode() { return code; }
	public String getMessage() { return message; }
}
