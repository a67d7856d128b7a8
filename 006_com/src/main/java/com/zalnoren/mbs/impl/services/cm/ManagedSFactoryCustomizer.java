/*
 * Mirrors ManagedSCustomizer for ManagedServiceFactory services: each tracker callback calls
 * ManagedServiceProcessor.processService with false, which selects the factory-configuration
 * branch, and a type code of 1, 2 or 4 matching ServiceEvent.REGISTERED, MODIFIED and
 * UNREGISTERING.
 */
package com.zalnoren.mbs.impl.services.cm;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class ManagedSFactoryCustomizer implements ServiceTrackerCustomizer<ManagedServiceFactory, ManagedServiceFactory> {
	
	private ManagedServiceProcessor msp;
	

	ManagedSFactoryCustomizer(ManagedServiceProcessor msp) {
		this.msp = msp;
	}

	public ManagedServiceFactory addingService(ServiceReference<ManagedServiceFactory> reference) {
		try {
			msp.processService(reference, false, 1);
		} catch (Exception ignore) {
		}
		return null;
	}

	public void modifiedService(ServiceReference<ManagedServiceFactory> reference, ManagedServiceFactory service) {
		try {
			msp.processService(reference, false, 2);
		} catch (Exception ignore) {
		}
	}

	/**
	 * With type 4 the factory branch returns before it looks at any configuration.
	 */
	public void removedService(ServiceReference<ManagedServiceFactory> reference, ManagedServiceFactory service) {
		try {
			msp.processService(reference, false, 4);
		} catch (Exception ignore) {
		}
	}
}
