package com.zalnoren.mbs.impl.services.zwave;

/**
 * Status codes run from 0x01 to 0x08. Only STATUS_SUCCESS means a good finish. Codes 0x03 to 0x07
 * are distinct kinds of failure, and STATUS_CANCELLED is reported on its own.
 */
public interface FirmwareUpdateListener {

	/**
	 * <p>
	 * Started status.
	 * </p>
	 */
	int STATUS_STARTED = 0x01;

	/**
	 * <p>
	 * Finished with success status.
	 * </p>
	 */
	int STATUS_SUCCESS = 0x02;

	/**
	 * <p>
	 * Finished without success status.
	 * </p>
	 */
	int STATUS_FAIL_INVALID_MANUFACTURER_AND_OR_FIRMWARE_ID = 0x03;

	/**
	 * <p>
	 * Finished without success status.
	 * </p>
	 */
	int STATUS_FAIL_DEVICE_NOT_READY = 0x04;

	/**
	 * <p>
	 * Finished without success status.
	 * </p>
	 */
	int STATUS_FAIL_CHECKSUM_ERROR = 0x05;

	/**
	 * <p>
	 * Finished without success status.
	 * </p>
	 */
	int STATUS_FAIL_UNABLE_TO_RECEIVE = 0x06;

	/**
	 * <p>
	 * Finished without success status.
	 * </p>
	 */
	int STATUS_FAIL_UNKNOWN_ERROR = 0x07;

	/**
	 * <p>
	 * The process is cancelled.
	 * </p>
	 */
	int STATUS_CANCELLED = 0x08;

	/**
	 * <p>
	 * This method is called to notify a progress change.
	 * </p>
	 * 
	 * @param progress	The new progress value
	 */
	void progressChanged(int progress);

	/**
	 * <p>
	 * This method is called when the status number is changed.
	 * </p>
	 * 
	 * @param status Status that describe the firmware update progress.
	 * @param error The error related to the status, if any.
	 */
	void statusChanged(int status, Exception error);
}
