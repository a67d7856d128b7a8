/*
 * Immutable snapshot of a firmware update, built either from a control's FirmwareUpdateInfo or
 * from individual values. The clone methods return a new snapshot with some fields replaced, so
 * the provider never changes a status in place. Every clone goes through the value constructor,
 * which passes the current time in milliseconds to the superclass.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateInfo;
import com.zalnoren.mbs.services.hdm.deviceclasses.FirmwareUpdateStatus;

import java.util.Map;

public class CameraFirmwareUpdateStatus extends FirmwareUpdateStatus {

	public CameraFirmwareUpdateStatus(FirmwareUpdateInfo updateInfo) {
		// The error code is always 0 here, even when the info carries an error message.
		super(updateInfo.getRequestID(), 
			  updateInfo.getStatus(), 
			  updateInfo.getLocation(), 
			  updateInfo.getProgress(),
			  updateInfo.getParams(), 
			  0, 
			  updateInfo.getErrorMessage());
	}
	
	public CameraFirmwareUpdateStatus(String requestId, int status, String location,
			   						  byte progress, Map<String, String> parameters, int errorCode,
			   						  String errorMessage) {
		super(requestId, status, location, progress, System.currentTimeMillis(),
		      parameters, errorCode, errorMessage);
	}
	
	
	/**
	 * Keeps the request, location, parameters, error code and message; only status and progress
	 * change.
	 */
	public CameraFirmwareUpdateStatus clone0(int status, byte progress) {
		return new CameraFirmwareUpdateStatus(
				this.getRequestId(), 
				status, 
				this.getLocation(), 
				progress, 
				this.getParameters(), 
				this.getErrorCode(), 
				this.getErrorMessage());
	}
	
	/**
	 * Keeps the current progress; status, error code and message are replaced.
	 */
	public CameraFirmwareUpdateStatus clone1(int status, int errorCode, String errorMessage) {
		return new CameraFirmwareUpdateStatus(
				this.getRequestId(), 
				status, 
				this.getLocation(), 
				this.getProgress(), 
				this.getParameters(),
				errorCode, 
				errorMessage);
	}
	
	/**
	 * Replaces status, progress, error code and message together; request, location and parameters
	 * stay the same.
	 */
	public CameraFirmwareUpdateStatus clone2(int status, byte progress, int errorCode, String errorMessage) {
		return new CameraFirmwareUpdateStatus(
				this.getRequestId(), 
				status, 
				this.getLocation(), 
				progress, 
				this.getParameters(),
				errorCode, 
				errorMessage);
	}

}
