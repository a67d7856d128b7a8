package com.welvera.utils.thread;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsynchronousResourceLoader {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private Thread loadingThread;
	/**
	 * Not volatile; intended to be read and written by the waiting thread only.
	 */
	private boolean isLoaded = false;
	
	public AsynchronousResourceLoader(Runnable resourceLoaderRunnable) {
		loadingThread = new Thread(resourceLoaderRunnable, "loads resources");
	}

	public AsynchronousResourceLoader start() {
		loadingThread.start();
		return this;
	}
	
	/**
	 * Block until the AsynchronousResourceLoader has finished to load resources or the timeout has expired
	 * @param timeoutSec maximum time to wait, in seconds
	 */
	public void waitForResourcesAreLoaded(final int timeoutSec) {
		if (!isLoaded) {
			try {
				waitForThreadFinishes(timeoutSec);
			} finally {
				// Cleared in finally so later calls return at once, even after a timeout while
				// loading still runs.
				loadingThread = null;
				isLoaded = true;
			}
		}
	}

	private void waitForThreadFinishes(final int timeoutSec) {
		DateTime timeout = DateTime.now().plusSeconds(timeoutSec);
		while (loadingThread != null && loadingThread.isAlive() && DateTime.now().isBefore(timeout)) {
			try {
				// Joins for one second at a time; for a 5 second timeout the loop checks about
				// five times.
				loadingThread.join(1000);		// wakes up every second to check the timeout
			} catch (final InterruptedException e) {
				logger.warn("thread interrupted while waiting for resources to be loaded", e);
			}
		}
		// On timeout only an error is logged; resources are then treated as loaded anyway.
		if (loadingThread != null && loadingThread.isAlive()) {
			logger.error("resources are still not loaded after timeout of {} second(s) has expired", timeoutSec);
		}
	}
	
}
