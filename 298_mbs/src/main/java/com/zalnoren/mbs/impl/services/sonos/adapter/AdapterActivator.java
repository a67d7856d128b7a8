/*
 * Bridges the Sonos driver into the home device admin framework by publishing one
 * HomeProtocolAdapter while a SonosManager service is present. Starting the bundle opens three
 * trackers: Timer and ThreadPoolManager are only tracked and exposed through static getters, while
 * the SonosManager tracker uses this class as its customizer. When a SonosManager appears,
 * addingService wraps it in an AdapterImpl and registers it. When the SonosManager goes away,
 * removedService disposes the adapter and withdraws the registration. The trackers are static, so
 * the getters return null before start and after stop.
 */
package com.zalnoren.mbs.impl.services.sonos.adapter;

import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.sonos.SonosManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An impl of {@link BundleActivator} pattern.
 */
public class AdapterActivator implements BundleActivator, ServiceTrackerCustomizer<SonosManager, SonosManager> {
	private ServiceRegistration<?> adapterReg;
	private AdapterImpl hdmAdapter;
	/**
	 * A module name used in debugging.
	 */
	private static final String MODULE = "[SonosAdapterActivator] ";

	private static ServiceTracker<Timer, Timer> timerTracker = null;
	private static ServiceTracker<ThreadPoolManager, ThreadPoolManager> tPMTracker = null;
	private static ServiceTracker<SonosManager, SonosManager> driverSonosTracker = null;

	private BundleContext context;
	
	private static final Logger logger = LoggerFactory.getLogger(AdapterActivator.class.getName());

	/**
	 * The trackers are built with raw ServiceTracker constructors, which is what the unchecked
	 * warning refers to.
	 */
	@SuppressWarnings("unchecked")
	public void start(BundleContext context) throws Exception {
		this.context = context;
		/*
		 * Get the Timer service.
		 */
		timerTracker = new ServiceTracker(context, Timer.class.getName(), null);
		timerTracker.open();

		/*
		 * Get the Thread Pool Manager service.
		 */
		tPMTracker = new ServiceTracker(context, ThreadPoolManager.class.getName(), null);
		tPMTracker.open();

		
		// Passing this as the customizer routes arrival and departure of SonosManager services to
		// addingService and removedService below.
		driverSonosTracker = new ServiceTracker(context, SonosManager.class, this);
		driverSonosTracker.open();

	}

	/**
	 * The SonosManager tracker is closed first. Closing a tracker calls removedService for what it
	 * still tracks, so the adapter is disposed and unregistered while the thread pool tracker is
	 * still open.
	 */
	public void stop(BundleContext context) throws Exception {
		if(driverSonosTracker !=null){
			driverSonosTracker.close();
			driverSonosTracker = null;
		}
		
		if (tPMTracker != null) {
			tPMTracker.close();
			tPMTracker = null;
		}

		if (timerTracker != null) {
			timerTracker.close();
			timerTracker = null;
		}
		if (adapterReg != null) {
			adapterReg.unregister();
		}
		

		hdmAdapter = null;
	}

	/**
	 * Retrieves the tracker for TimerService.
	 * 
	 * @return the service tracker
	 */
	public static ServiceTracker<Timer, Timer> getTimerTracker() {
		return timerTracker;
	}

	/**
	 * Retrieves the tracker for ThreadPool service.
	 * 
	 * @return the service tracker
	 */
	public static ServiceTracker<ThreadPoolManager, ThreadPoolManager> getTPMTracker() {
		return tPMTracker;
	}

	/**
	 * Returning the service keeps it tracked. The new adapter is registered under the
	 * HomeProtocolAdapter name with no service properties.
	 */
	@Override
	public SonosManager addingService(ServiceReference<SonosManager> reference) {
		SonosManager service = context.getService(reference);
		hdmAdapter = new AdapterImpl(context, service);
		adapterReg = context.registerService(HomeProtocolAdapter.class.getName(), hdmAdapter, null);
		return service;
	}

	/**
	 * Property changes on the SonosManager registration do not affect the adapter.
	 */
	@Override
	public void modifiedService(ServiceReference<SonosManager> reference, SonosManager service) {
		
	}

	@Override
	public void removedService(ServiceReference<SonosManager> reference, SonosManager service) {
		// The adapter is disposed before it is unregistered, so it stops listening to the driver
		// before it leaves the registry. Nulling the registration prevents a second unregister
		// from stop.
		if(adapterReg != null){
			hdmAdapter.dispose();
			adapterReg.unregister();
			adapterReg = null;
		}
	}
}
