/*
 * Firmware upload details: an upload URI plus delay and expected downtime integers, set once by
 * the constructor and with no setters to change them.
 */
package com.zalnoren.mbs.services.onvif.data;

public class FirmwareUpgradeInfo {
	private String	uploadUri;
	private int		uploadDelay;
	private int		expectedDownTime;

	public FirmwareUpgradeInfo(String uploadUri, int uploadDelay, int expectedDownTime) {
		this.uploadUri = uploadUri;
		this.uploadDelay = uploadDelay;
		this.expectedDownTime = expectedDownTime;
	}

	public String getUploadUri() {
		return uploadUri;
	}

	public int getUploadDelay() {
		return uploadDelay;
	}

	public int getExpectedDownTime() {
		return expectedDownTime;
	}


}
