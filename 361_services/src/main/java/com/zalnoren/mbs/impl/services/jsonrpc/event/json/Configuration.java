package com.zalnoren.mbs.impl.services.jsonrpc.event.json;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * tracking the configuration of the Remote Event Admin service 
 *
 */
class Configuration implements ManagedService {

	/*
	 * The default maximum number of events to store before the oldest events
	 * are discarded. Non-positive value disables the maximum
	 */
	private static final int DEFAULT_MAX_EVENTS = -1;
	/*
	 * Default timeout value in milliseconds that is used to calculate if the
	 * read operation of a particular topic wasn't forgotten. Non-positive value
	 * disables the timeout
	 */
	private static final long DEFAULT_TIMEOUT = -1;
	
	// key for the maximum events configuration
	private static final String MAX_EVENTS = "maxEvents"; //$NON-NLS-1$
	// key for the timeout configuration
	private static final String TIMEOUT = "timeout"; //$NON-NLS-1$

	
	private long maxEvents;
	private long timeout;
	
	Configuration() {
		this.maxEvents = DEFAULT_MAX_EVENTS;
		this.timeout = DEFAULT_TIMEOUT;
	}
	
	/**
	 * 
	 * @return the maximum number of events after which the oldest entry will
	 *         be deleted or non-positive value if this property is disabled
	 */
	public long getMaxEvents() {
		return this.maxEvents;
	}
	
	public void setMaxEvents(long l) {
		this.maxEvents = l;
	}
	
	/**
	 * 
	 * @return the time without polling after which a subscription is closed
	 *         or non-positive value if this property is disabled
	 */
	public long getTimeout() {
		return this.timeout;
	}
	
	public void setTimeout(long l) {
		this.timeout = l;
	}
	
	/**
	 * A null dictionary, which means the configuration was deleted, puts both values back to their
	 * defaults.
	 */
	public void updated(Dictionary properties) throws ConfigurationException {
		this.maxEvents = getLong(properties, MAX_EVENTS, DEFAULT_MAX_EVENTS);
		this.timeout = getLong(properties, TIMEOUT, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Numbers are used as they are and other values are parsed from their string form; for example
	 * "100" gives 100, and "abc" falls back to the default.
	 */
	private static final long getLong(Dictionary properties, String key, long defaultValue) {
		Object val = null == properties ? null : properties.get(key);
		if (val instanceof Number) {
			return ((Number)val).longValue();
		} else if (null != val) {
			try {
				return(new Long(val.toString())).longValue();
			} catch (NumberFormatException e) {
				// not a number, the default value is used
			}
		}
		return defaultValue;
	}
}
