package com.zalnoren.mbs.impl.services.mdns.jmdns;

import com.zalnoren.mbs.services.mdns.MDNSException;
import com.zalnoren.mbs.services.mdns.ServiceInstanceRegistration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ServiceInstanceRegistry is a singleton, responsible for holding
 * references to the registered ServiceInstances. It is used to unregister
 * all the registered service instances and wait for a short period of time
 * for the ServiceInstances to finish their graceful shutdown.
 *
 */
public final class ServiceInstanceRegistry {

    /** Logger instance */
    private static final Logger LOGGER = LoggerFactory.getLogger(
		    ServiceInstanceRegistry.class);

    /**
     * The time interval in which the isEmpty() method should be invoked to
     * verify if all the ServiceInstances have completely been unregistered.
     * It is time in milliseconds
     * 
     */
    private static final int SERVICES_UNREGISTRATION_COMPLETION_VERIFICATION_INTERVAL = 1000;
    
    /**
     * The maximum number of verifications that the ServiceInstanceRegistry
     * should do for the unregistration of the services.
     * 
     */
    private static final int MAX_SERVICES_UNREGISTRATIONS_VERIFICATIONS_COUNT = 25;

    /**
     * Keeps references to all the currently registered ServiceInstances.
     * 
     */
    private static final List<ServiceInstanceRegistration> REGISTRY = new ArrayList<ServiceInstanceRegistration>();

    /**
     * Private constructor
     */
    private ServiceInstanceRegistry() {}
    
    /**
     * Adds a ServiceInstanceRegistration.
     * 
     * @param serviceInstanceRegistration the serviceInstanceRegistration that should be added
     */
    public static void registerService(ServiceInstanceRegistration serviceInstanceRegistration) {
	// All access that changes REGISTRY locks on the list itself, which also serves as the monitor
	// for the wait in waitForServicesUnregistrations.
	synchronized (REGISTRY) {
	    REGISTRY.add(serviceInstanceRegistration);
	}
    }
    
    /**
     * Removes a ServiceInstanceRegistration.
     * 
     * @param serviceInstanceRegistration the serviceInstanceRegistration that should be removed
     */
    public static void unregisterService(ServiceInstanceRegistration serviceInstanceRegistration) {
	synchronized (REGISTRY) {
	    // Each removal calls notifyAll so a waiter can stop early instead of waiting out its full
	    // interval.
	    REGISTRY.remove(serviceInstanceRegistration);
	    REGISTRY.notifyAll();
	}
    }
    
    /**
     * @return whether the registry is empty or not. The registry is empty either
     * if no ServiceInstances are registered into it or all were removed from it
     * with a call to unregisterService().
     */
    public static boolean isEmpty() {
	// Reads without locking; the waiting loop calls it while already holding the lock.
	return REGISTRY.isEmpty();
    }

    /**
     * Unregisters all the registered ServiceInstances. A call to this method
     * will cause all the ServiceInstances to be unregistered and removed from the
     * registry.
     * 
     * @throws MDNSException if the unregistration of any of the ServiceInstances
     * is unsuccessful.
     */
    public static void unregisterAllServices() throws MDNSException {
	synchronized (REGISTRY) {
	    Iterator<ServiceInstanceRegistration> it = REGISTRY.iterator();
	    while (it.hasNext()) {
		ServiceInstanceRegistration serviceInstanceRegistration = it.next();
		// unregister is called while holding the lock; it runs closePrivileged on a new thread,
		// whose unregisterService waits for this lock, so the list does not change under this
		// iterator.
		serviceInstanceRegistration.unregister();		    
	    }
	}
    }

    /**
     * Waits for a period of time for all the services to finish their gracefull
     * unregistration.
     * During this period of time each SERVICES_UNREGISTRATION_COMPLETION_VERIFICATION_INTERVAL
     * the isEmpty method is verified.
     */
    public static void waitForServicesUnregistrations() {
	synchronized (REGISTRY) {
	    /*
	     * Wait for at most MAX_SERVICES_UNREGISTRATIONS_VERIFICATIONS_COUNT *
	     * SERVICES_UNREGISTRATION_COMPLETION_VERIFICATION_INTERVAL ms
	     */
	    int verifiesCount = 0;
	    // At most 25 waits of 1000 ms each, so about 25 seconds in total; returns early once the
	    // registry is empty.
	    while (!isEmpty() && verifiesCount < MAX_SERVICES_UNREGISTRATIONS_VERIFICATIONS_COUNT) {
		try {
		    REGISTRY.wait(SERVICES_UNREGISTRATION_COMPLETION_VERIFICATION_INTERVAL);
		} catch (InterruptedException e) {
			// An interrupt is logged and counted as one check rather than ending the wait.
			LOGGER.debug("Interrupted while waiting for the services unregistration.", e); 
		}
		verifiesCount++;
	    }
	}
    }
}
