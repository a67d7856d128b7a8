package com.hg.osgi.fwk.cloud.messaging.impl;

/**
 * Indicates the mode (or policy) to use for send ans group messages.
 */
public enum SendMode {
	
	/**
	 * send messages one by one as soon as they arrive.
	 */
	DIRECT("DIRECT"),
	/**
	 * group messages on a periodical bunch sending (configurable period). 
	 */
	BATCH("BATCH"),
	/**
	 * pseudobatch mode occurs instead of direct if the cloud is not responding:
	 * the timer is launched to try periodically to send the messages
	 */
	PSEUDOBATCH("PSEUDOBATCH");

	private String mode;

	/**
	 * Constructor
	 * @param mode	the mode name
	 */
	SendMode(String mode) {
		this.mode = mode;
	}

	/**
	 * Returns the mode name
	 * @return
	 */
	public String getmode() {
		return mode;
	}
}
