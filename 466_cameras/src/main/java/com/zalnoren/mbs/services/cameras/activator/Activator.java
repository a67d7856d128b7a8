package com.zalnoren.mbs.services.cameras.activator;

import com.zalnoren.mbs.services.cameras.util.MeasurementsWrapper;
import com.zalnoren.util.measurements.Measurements;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks both the thread pool and the measurements service with one tracker, keeping the thread
 * pool for execute() and passing measurements on to MeasurementsWrapper while each is registered.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {

	// The filter properties
	private static final String FILTER = "(|(objectClass=" + ThreadPoolManager.class.getName() + ")(objectClass=" + Measurements.class.getName() + "))";

	// The bundle context
	private BundleContext bc;

	// The service traker
	private ServiceTracker tracker;

    // the tread pool manager
	private ThreadPoolManager threadpool = null; 

	/**
	 * The context is stored before the tracker opens because addingService uses it and can be
	 * called from within open().
	 */
	public void start(BundleContext bc) throws InvalidSyntaxException {
		this.bc = bc;
		// init the service tracker
		Filter filter = bc.createFilter(FILTER);
		// This object is the customizer, so addingService and removedService receive every service
		// matching either object class in the filter.
		tracker = new ServiceTracker(bc, filter, this);
		// start the service tracker
		tracker.open();
	}

	/**
	 * Closing the tracker calls removedService for each tracked service, which drops the thread
	 * pool and clears the measurements.
	 */
	public void stop(BundleContext bc) {
		// close the service tracker
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}


	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference reference) {
		// The service obtained here is returned so the tracker keeps it; a service of neither type
		// is still tracked but not used.
		Object service = bc.getService(reference);
		// check if the new service is ThreadPoolManager
		if (service instanceof ThreadPoolManager) {
			// keep the thread pool to run the jobs with
			threadpool = (ThreadPoolManager) service;
		} else
		// check if this is the measurements service
		if (service instanceof Measurements) {
			// setup the measurements
			MeasurementsWrapper.setMeasurements((Measurements) service);
		}
		return service;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference reference, Object service) {
		// check if the removed service is ThreadPoolManager
		if (service instanceof ThreadPoolManager) {
			// drop the thread pool
			threadpool = null;
		} else
		// check if this is the measurements service
		if (service instanceof Measurements) {
			// clear the measurements
			MeasurementsWrapper.setMeasurements(null);
		}

	}

    // runs the job in the thread pool if available, otherwise in a new thread
    public void execute(Runnable job, String name){
    	// When no thread pool is tracked, each job gets its own unmanaged thread instead of being
    	// rejected.
    	if(threadpool != null){
    		threadpool.execute(job, name);
    	} else{
    		Thread t = new Thread(job, name);
    		t.start();
    	}
    }
}
