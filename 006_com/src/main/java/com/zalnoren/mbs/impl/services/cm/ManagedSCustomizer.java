/*
 * Forwards ManagedService tracker callbacks to a shared ManagedServiceProcessor, marking each as a
 * ManagedService (true) with the type code 1, 2 or 4, which processService compares against
 * ServiceEvent.REGISTERED, MODIFIED and UNREGISTERING.
 */
package com.zalnoren.mbs.impl.services.cm;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class ManagedSCustomizer implements ServiceTrackerCustomizer<ManagedService, ManagedService> {
	private ManagedServiceProcessor msp;
	
	ManagedSCustomizer(ManagedServiceProcessor msp) {
		this.msp = msp;
	}

	public ManagedService addingService(ServiceReference<ManagedService> reference) {
		// Any exception from processing is swallowed here, so it never reaches the ServiceTracker
		// that made the callback.
		try {
			msp.processService(reference, true, 1);
		} catch (Exception ignore) {
		}
		return null;
	}

	public void modifiedService(ServiceReference<ManagedService> reference, ManagedService service) {
		try {
			msp.processService(reference, true, 2);
		} catch (Exception ignore) {
		}
	}

	public void removedService(ServiceReference<ManagedService> reference, ManagedService service) {
		try {
			msp.processService(reference, true, 4);
		} catch (Exception ignore) {
		}
	}
}
