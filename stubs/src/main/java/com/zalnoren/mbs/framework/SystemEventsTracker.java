/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Records the framework, bundle and service events from its creation on, until the first
 * {@link #popEvents()} hands them over (for example to the log service, which starts later).
 */
public class SystemEventsTracker {

	private final BundleContext bc;
	private final Recorder recorder = new Recorder();
	private List<SystemEventEntry> events = new ArrayList<SystemEventEntry>();

	/**
	 * Starts recording the events seen by the given context.
	 *
	 * @param bc the bundle context whose listeners record the events
	 */
	public SystemEventsTracker(BundleContext bc) {
		this.bc = bc;
		bc.addFrameworkListener(recorder);
		bc.addBundleListener(recorder);
		bc.addServiceListener(recorder);
	}

	/**
	 * Returns the events recorded so far, oldest first, and stops recording. Later calls return an empty list.
	 *
	 * @return the recorded events
	 */
	public List<SystemEventEntry> popEvents() {
		List<SystemEventEntry> ret;
		synchronized (this) {
			ret = events;
			events = null;
		}
		if (ret == null) {
			return new ArrayList<SystemEventEntry>(0);
		}
		bc.removeFrameworkListener(recorder);
		bc.removeBundleListener(recorder);
		bc.removeServiceListener(recorder);
		return ret;
	}

	private synchronized void add(SystemEventEntry entry) {
		if (events != null) {
			events.add(entry);
		}
	}

	private static long idOf(Bundle bundle) {
		return bundle == null ? -1 : bundle.getBundleId();
	}

	/** The listener that records the events. */
	private final class Recorder implements FrameworkListener, SynchronousBundleListener, ServiceListener {

		public void frameworkEvent(FrameworkEvent event) {
			add(new SystemEventEntry(1, event.getType(), idOf(event.getBundle()), event.getThrowable(), null));
		}

		public void bundleChanged(BundleEvent event) {
			add(new SystemEventEntry(2, event.getType(), idOf(event.getBundle()), null, null));
		}

		public void serviceChanged(ServiceEvent event) {
			add(new SystemEventEntry(3, event.getType(), idOf(event.getServiceReference().getBundle()), null,
					event.getServiceReference()));
		}
	}
}
