/*
 * Holds three topic strings, set only through the constructor and read back through getters.
 * Nothing here checks them, so any of the three may be null.
 */
package com.welvera.domovea.notifications.beans;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class AcknowledgementBean {
	
	private String	topicOk			= null;
	private String	topicCancel		= null;
	private String	topicTimeout	= null;
	
	/**
	 * The names in this annotation are listed in the same order as the constructor parameters.
	 */
	@Constructor({"topicOk", "topicCancel", "topicTimeout"})
	public AcknowledgementBean(String topicOk, String topicCancel, String topicTimeout) {
		super();
		this.topicOk = topicOk;
		this.topicCancel = topicCancel;
		this.topicTimeout = topicTimeout;
	}

	public String getTopicOk() {
		return topicOk;
	}

	public String getTopicCancel() {
		return topicCancel;
	}

	public String getTopicTimeout() {
		return topicTimeout;
	}

}
