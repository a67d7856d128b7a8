/*
 * Bundle activator that wires the ONVIF home protocol adapter into the OSGi framework. On start it
 * stores the context and starts the Logger, then opens a tracker that keeps the static
 * ThreadPoolManager field filled. Next it reads the "mbs.da.core.apis" configuration to set the
 * static hdmSupport flag. Only then does it create, register and initialise a
 * HomeProtocolAdapterImpl. On stop it undoes these in reverse: it cleans and unregisters the
 * adapter, closes the tracker and closes the Logger.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {
	private static final String LOG_HEADER = "[Activator]: ";

	/**
	 * Matches services registered under the ThreadPoolManager class name; the tracker callbacks
	 * below store the match in threadPoolService.
	 */
	private static final String FILTER = "(objectClass=" + ThreadPoolManager.class.getName() + ")";
	
	/**
	 * Static so BasicHomeDeviceSpi.convertDCO can read it. It is set in start before the adapter
	 * is constructed, so the adapter and its devices see the final value.
	 */
	static boolean hdmSupport = false;
	
	private BundleContext bc = null;

	private HomeProtocolAdapterImpl adapter = null;
	private ServiceRegistration regProtocol = null;
	private ServiceTracker tracker;

	private static ThreadPoolManager threadPoolService;

	@Override
	public void start(BundleContext bc) throws Exception {
		
		this.bc = bc;
		new Logger(bc);
		
		// Trying to get the ThreadPoolService.
		tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
		// ServiceTracker.open reports services that are already registered through addingService,
		// so an existing thread pool is captured here, before the adapter exists.
		tracker.open();
		
		// HDM support is enabled only when the DA API is off and the HDM API is on
		ServiceReference<ConfigurationAdmin> cmRef = bc.getServiceReference(ConfigurationAdmin.class);
		if (cmRef != null) {
			ConfigurationAdmin cm = bc.getService(cmRef);
			if (cm != null) {
				Configuration[] daConfigs = cm.listConfigurations("(service.pid=mbs.da.core.apis)");
				if (daConfigs != null && daConfigs.length > 0) {
					// Only the first matching configuration is read. HDM support turns on only
					// when "da.api" is Boolean false and "hdm.api" is Boolean true, so string
					// values such as "true" leave it off.
					Dictionary<String, Object> props = daConfigs[0].getProperties();
					// A configuration that lacks either key leaves HDM support off.
					hdmSupport = Boolean.FALSE.equals(props.get("da.api")) && Boolean.TRUE.equals(props.get("hdm.api"));
				}
			}
		}
		
		adapter = new HomeProtocolAdapterImpl(bc);
		// Registered with no service properties; init runs after registration, so the adapter is
		// already visible as a service while it initialises.
		regProtocol = bc.registerService(HomeProtocolAdapter.class.getName(), adapter, null);
		adapter.init();
		Logger.debug(LOG_HEADER + "HomeProtocolAdapter registered", null);
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		// Dereferences adapter and regProtocol without checks, so stop relies on start having
		// reached the registration step.
		adapter.clean();
		
		regProtocol.unregister();
		regProtocol = null;
		Logger.debug(LOG_HEADER + "HomeProtocolAdapter unregistered", null);
		
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		
		Logger.close();
	}

	/**
	 * @return Returns the bc.
	 */
	public BundleContext getBc() {
		return bc;
	}

	public static ThreadPoolManager getThreadPoolManager() {
		return threadPoolService;
	}
	
	public static void setThreadPoolManager(ThreadPoolManager tps) {
		threadPoolService = tps;
	}
	
	@Override
	public Object addingService(ServiceReference casr) {
		// The returned object is what the tracker later hands to removedService; returning it also
		// keeps the service tracked.
		Object s = bc.getService(casr);
		if (s instanceof ThreadPoolManager) {
			setThreadPoolManager((ThreadPoolManager) s);
		} 
		return s;
	}

	@Override
	public void modifiedService(ServiceReference casr, Object obj) {
	}

	@Override
	public void removedService(ServiceReference casr, Object obj) {
		// Clears the shared field whenever a tracked pool leaves, so getThreadPoolManager returns
		// null until addingService runs again.
		if (obj instanceof ThreadPoolManager)
			setThreadPoolManager(null);
	}
}
