/*
 * Tracks HttpSessionListener services and registers each one with the shared
 * ApplicationSession.events, holding the ApplicationSession.queue monitor. When events is null,
 * the listener is released at once.
 */
package com.zalnoren.mbs.impl.services.http;

import javax.servlet.http.HttpSessionListener;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class ListenersTracker implements ServiceTrackerCustomizer {

	public Object addingService(ServiceReference reference) {
		HttpSessionListener listener = (HttpSessionListener) HttpActivator.bc
				.getService(reference);
		boolean unget = false;
		
		if (listener != null) {
			synchronized (ApplicationSession.queue) {
				SessionEvents events = ApplicationSession.events;
				if (events != null) {
					events.addListener(listener);
				} else {
					listener = null;
					unget = true;
				}
			}
		}
		// ungetService runs outside the monitor, and the null return tells the ServiceTracker not
		// to track this reference.
		if (unget) {
			HttpActivator.bc.ungetService(reference);
		}
		return listener;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}
	
	public void removedService(ServiceReference reference, Object service) {
		synchronized (ApplicationSession.queue) {
			SessionEvents events = ApplicationSession.events;
			if (events != null) {
				events.removeListener(service);
			}
		}		
		HttpActivator.bc.ungetService(reference);
	}

}
