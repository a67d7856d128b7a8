/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework;

import org.osgi.framework.ServiceReference;

/**
 * One framework, bundle or service event recorded by the {@link SystemEventsTracker}.
 */
public final class SystemEventEntry {

	private final int scope;
	private final int type;
	private final long bundleId;
	private final Throwable throwable;
	private final ServiceReference<?> reference;
	private final long timestamp;

	SystemEventEntry(int scope, int type, long bundleId, Throwable throwable, ServiceReference<?> reference) {
		this.scope = scope;
		this.type = type;
		this.bundleId = bundleId;
		this.throwable = throwable;
		this.reference = reference;
		this.timestamp = System.currentTimeMillis();
	}

	/** @return 1 for a framework event, 2 for a bundle event, 3 for a service event */
	public int getEventScope() {
		return scope;
	}

	/** @return the type of the OSGi event */
	public int getEventType() {
		return type;
	}

	/** @return the id of the event's bundle, -1 if it had none */
	public long getBundleId() {
		return bundleId;
	}

	/** @return the throwable of a framework event, or null */
	public Throwable getThrowable() {
		return throwable;
	}

	/** @return the reference of a service event, or null */
	public ServiceReference<?> getServiceReference() {
		return reference;
	}

	/** @return the time the event was recorded, in milliseconds */
	public long getTimestamp() {
		return timestamp;
	}
}
