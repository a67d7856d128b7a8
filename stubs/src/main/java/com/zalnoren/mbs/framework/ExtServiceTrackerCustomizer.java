/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * A tracker customizer that is also told when the removal of a tracked service has completed.
 *
 * @param <S> the type of the tracked service
 * @param <T> the type of the tracked object
 */
public interface ExtServiceTrackerCustomizer<S, T> extends ServiceTrackerCustomizer<S, T> {

	/**
	 * Called after the service has been removed and its unregistration has completed.
	 *
	 * @param reference the reference of the removed service
	 * @param service the object that was tracked for it
	 */
	void removedServiceCompleted(ServiceReference<S> reference, T service);
}
