package com.zalnoren.mbs.services.slf4j.spi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * A log entry of the SLF4J logging API: what a logger was given, with its marker and the MDC of
 * the logging thread as it was when the entry was created.
 */
public class Entry {

	/**
	 * The MDC map of an entry created while the logging thread had no MDC; empty and shared.
	 */
	public static final Map<String, String> CACHED_NULL_MAP = Collections.emptyMap();

	/**
	 * Protected and not final, unlike the other fields, so subclasses can set the bundle.
	 */
	protected Bundle bundle;
	private final String loggerName;
	private final ServiceReference<?> reference;
	private final int level;
	private final String message;
	private final Throwable exception;
	private final Marker marker;
	private final Map<String, String> mdc;

	/**
	 * @param loggerName the name of the logger
	 * @param bundle the bundle that logged
	 * @param reference the service the entry is about, or null
	 * @param level the level, as the OSGi Log Service levels (5 is trace)
	 * @param message the message
	 * @param exception the exception, or null
	 * @param marker the marker, or null
	 */
	public Entry(String loggerName, Bundle bundle, ServiceReference<?> reference, int level, String message,
			Throwable exception, Marker marker) {
		this.loggerName = loggerName;
		this.bundle = bundle;
		this.reference = reference;
		this.level = level;
		this.message = message;
		this.exception = exception;
		this.marker = marker;
		// Copied now, so MDC changes the thread makes after logging do not reach the entry. A null
		// MDC becomes the shared empty map.
		Map<String, String> map = MDC.getCopyOfContextMap();
		this.mdc = map == null ? CACHED_NULL_MAP : new HashMap<String, String>(map);
	}

	public String getLoggerName() {
		return loggerName;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public ServiceReference<?> getServiceReference() {
		return reference;
	}

	public int getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getException() {
		return exception;
	}

	public Marker getMarker() {
		return marker;
	}

	/**
	 * @return a copy of the MDC taken when the entry was created, which the caller may change;
	 *         {@link #CACHED_NULL_MAP} when there was none
	 */
	public Map<String, String> getMDCPropertyMap() {
		// An empty MDC gives the shared map from Collections.emptyMap, which cannot be changed.
		// Only a non-empty result is a fresh copy the caller may change.
		return mdc.isEmpty() ? CACHED_NULL_MAP : new HashMap<String, String>(mdc);
	}
}
