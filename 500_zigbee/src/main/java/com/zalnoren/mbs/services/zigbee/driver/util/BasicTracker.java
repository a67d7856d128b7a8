/*
 * Tracks the thread pool manager, timer and configuration admin services with one ServiceTracker
 * and keeps the latest of each in a field. When all three are present, addingService registers the
 * coordinator connection manager's managed service factory; when any of them goes away,
 * removedService unregisters it. setManager must be called before the tracker is opened, since
 * both callbacks use the manager.
 */
package com.zalnoren.mbs.services.zigbee.driver.util;

import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

@SuppressWarnings("rawtypes")
public class BasicTracker extends ServiceTracker {

	private ThreadPoolManager thPoolMan;
	private Timer timer;
	private ConfigurationAdmin configAdmin;
	
	private CoordinatorConnectionManager ccManager;
	
	public BasicTracker(BundleContext context) throws InvalidSyntaxException {
		// The filter matches a service whose objectClass is any of the three interface names; no
		// customizer is passed, so the overrides below handle each event.
		super(context, 
				context.createFilter("(|(objectClass="+ThreadPoolManager.class.getName()+")(objectClass="+Timer.class.getName()+
						")(objectClass="+ConfigurationAdmin.class.getName()+"))"),
				null);
	}

	/** 
	 * Sets the CC managers the tracker will register with on service appearing 
	 */
	public void setManager(CoordinatorConnectionManager ccMan) {
		this.ccManager = ccMan;
	}
	
	/**
	 * @see org.osgi.util.tracker.ServiceTracker#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference sRef) {
		// A second service of an already tracked type replaces the stored one, and registration is
		// requested again on every addition while all three fields are set.
		Object service = this.context.getService(sRef);
		
		if (service instanceof ThreadPoolManager) {
			this.thPoolMan = (ThreadPoolManager)service;
		} else if (service instanceof Timer) {
			this.timer = (Timer)service;
		} else if (service instanceof ConfigurationAdmin) {
			this.configAdmin = (ConfigurationAdmin)service;
		}
		if (this.thPoolMan != null && this.timer != null && this.configAdmin != null) {
			this.ccManager.registerManagedServiceFactory();
		}
		return service;
	}
	
	/**
	 * @see org.osgi.util.tracker.ServiceTracker#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference sRef, Object service) {
		// Releases the reference taken by getService in addingService; removing a service clears
		// its type's field even if another service of that type is still tracked.
		this.context.ungetService(sRef);
		
		if (service instanceof ThreadPoolManager) {
			this.thPoolMan = null;
		} else if (service instanceof Timer) {
			this.timer = null;
		} else if (service instanceof ConfigurationAdmin) {
			this.configAdmin = null;
		}
		if (this.timer == null || this.thPoolMan == null || this.configAdmin == null) {
			this.ccManager.unregisterManagedServiceFactory();
		}
	}

	/**
	 * @return ThreadPoolManager instance to be shared with the coordinator connections
	 */
	public ThreadPoolManager getThreadPoolManager() {
		return this.thPoolMan;
	}
	
	/**
	 * @return Timer instance to be shared with the coordinator connections
	 */
	public Timer getTimer() {
		return timer;
	}

	/**
	 * @return ConfigurationAdmin instance to acess when persisting coordinator connections
	 */
	public ConfigurationAdmin getConfigurationAdmin() {
		return this.configAdmin;
	}
	
}
