/*
 * Holds a code and an optional message describing a device error, exposed through getters only.
 * The constants are the defined codes, all between 2002 and 2014 with gaps.
 */
package com.zalnoren.mbs.services.hdm;

public class HomeDeviceError {
	public static final int DEVICE_NOT_ACCESSIBLE = 2002;
	public static final int DEVICE_BROKEN = 2004;
	public static final int DEVICE_DATA_INSUFFICIENT = 2006;
	public static final int DEVICE_COMMUNICATION_ERROR = 2007;
	public static final int NO_PROTOCOL_ADAPTER = 2008;
	public static final int IN_DUTY_CYCLE = 2009;
	public static final int CONFIGURATION_NOT_APPLIED = 2011;
	public static final int CONFIGURATION_NOT_VALID = 2013;
	public static final int DEVICE_REMOVED_LOCALLY = 2014;
	
	private int code;
	private String message;
	
	/**
	 * Leaves the message null, so callers of getMessage must allow for null.
	 */
	public HomeDeviceError(final int code){
		this.code = code;
		this.message = null;
	}
	
	public HomeDeviceError(final int code,final String message){
		this.code = code;
		this.message = message;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
}
