package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateInfo;

import java.util.Map;

/**
 * The progress of one firmware update of a camera, changed by the update as it runs; the
 * timestamp is the time the update was started.
 */
public class CameraFirmwareUpdateInfo implements FirmwareUpdateInfo {

	private final String requestId;
	private final String location;
	/**
	 * Kept as given, so it may be null.
	 */
	private final Map params;
	/**
	 * Starts pending; the running update moves it on through setStatus.
	 */
	private int status = STATUS_PENDING;
	/**
	 * Zero until the update sets it.
	 */
	private byte progress;
	private String errorMessage;
	/**
	 * Taken once when this info is created, so it marks the start of the update, not its last
	 * change.
	 */
	private final long timestamp = System.currentTimeMillis();

	/**
	 * @param requestId the id of the update request
	 * @param location where the new firmware is loaded from
	 * @param params firmware specific parameters, or null
	 */
	public CameraFirmwareUpdateInfo(String requestId, String location, Map params) {
		this.requestId = requestId;
		this.location = location;
		this.params = params;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public byte getProgress() {
		return progress;
	}

	public void setProgress(byte progress) {
		this.progress = progress;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getLocation() {
		return location;
	}

	public Map getParams() {
		return params;
	}

	public String getRequestID() {
		return requestId;
	}
}
