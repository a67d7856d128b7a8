package com.zalnoren.mbs.services.da.items.maintenance;

import java.io.Serializable;

/**
 * The status of a firmware update: its download link, state, progress in percent and, on failure,
 * an error code and message.
 */
public class FirmwareUpdateStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String url;
	private final FirmwareUpdateState state;
	/**
	 * A signed byte holds -128 to 127, which covers 0 to 100 percent.
	 */
	private final byte progress;
	private final int errorCode;
	private final String errorMessage;

	/**
	 * @param url the download link
	 * @param state the state
	 * @param progress the progress in percent
	 */
	public FirmwareUpdateStatus(String url, FirmwareUpdateState state, byte progress) {
		// No error: code 0 and a null message, as for a pending, running or successful update.
		this(url, state, progress, 0, null);
	}

	/**
	 * @param url the download link
	 * @param state the state
	 * @param progress the progress in percent
	 * @param errorCode the error code, 0 for none
	 * @param errorMessage the error message, or null
	 */
	public FirmwareUpdateStatus(String url, FirmwareUpdateState state, byte progress, int errorCode, String errorMessage) {
		this.url = url;
		this.state = state;
		this.progress = progress;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getUrl() {
		return url;
	}

	public FirmwareUpdateState getState() {
		return state;
	}

	public byte getProgress() {
		return progress;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
