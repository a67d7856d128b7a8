package com.hg.osgi.fwk.services.remoteaccess.impl;

/**
 * This listener will be notified when the poller detects a change.
 */
public interface PollListener {
	
	/**
	 * Status changed.
	 *
	 * @param isActive
	 *            the new status. {@code true} if active, {@code false} otherwise
	 */
	void statusChanged(boolean isActive);
}
