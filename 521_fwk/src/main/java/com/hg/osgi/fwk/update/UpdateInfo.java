package com.hg.osgi.fwk.update;

import org.joda.time.DateTime;

/**
 * The state of the updates: when the last update ran, how far the download is, and its status.
 */
public class UpdateInfo {

	private final DateTime lastUpdate;

	private final int downloadPercent;

	private final UpdateStatus status;

	/**
	 * @param lastUpdate when the last update ran
	 * @param downloadPercent how much of the update is downloaded, in percent
	 * @param status the status of the last update
	 */
	public UpdateInfo(final DateTime lastUpdate, final int downloadPercent, final UpdateStatus status) {
		// Stored as given, with no range check; in UpdateAdminImpl the percent always runs from 0
		// to 100.
		this.lastUpdate = lastUpdate;
		this.downloadPercent = downloadPercent;
		this.status = status;
	}

	public DateTime getLastUpdate() {
		return lastUpdate;
	}

	public int getDownloadPercent() {
		return downloadPercent;
	}

	public UpdateStatus getStatus() {
		return status;
	}
}
