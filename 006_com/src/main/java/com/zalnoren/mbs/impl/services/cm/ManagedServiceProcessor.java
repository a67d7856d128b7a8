/*
 * Routes ManagedService and ManagedServiceFactory lifecycle events to their stored configurations
 * and runs deferred events on a background dispatcher thread. getInstance makes the single
 * instance and dispose tears it down. That instance opens two ServiceTrackers whose customizers
 * call processService, which unpacks the service.pid property and, while holding
 * CMActivator.configLock, either calls back the matching configuration at once or queues a CMEvent
 * through processCMEvent. The dispatcher is created lazily and is recreated through callBack. A
 * ServiceListener keeps pluginCount in step with registered ConfigurationPlugin services under
 * serviceLock.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.cm.util.CMAsynchDispatcher;
import com.zalnoren.mbs.services.cm.util.CallbackObject;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ManagedServiceProcessor implements CallbackObject, ServiceListener, PrivilegedDispatcher {
	final static Logger logger = LoggerFactory.getLogger(ManagedServiceProcessor.class);
	
	final BundleContext bc;
	private final ServiceReference<?> resmanRef;
	ResourceManager resman;

	/**
	 * The same queue object is handed to every dispatcher this instance creates.
	 */
	private Queue queue;
	private CMAsynchDispatcher dispatcher;
	/**
	 * Guards creating, replacing and closing the dispatcher.
	 */
	private Object dispLock = new Object();
	/**
	 * Guards pluginCount and the start of the dispatcher thread.
	 */
	private Object serviceLock = new Object();
	int pluginCount = 0;
	private ServiceTracker<ManagedService, ManagedService> manServiceTracker;
	private ServiceTracker<ManagedServiceFactory, ManagedServiceFactory> manFactoryTracker;
	
	/**
	 * Set by stop; once true, processService and processCMEvent return at once.
	 */
	private boolean stopEvents = false; 
	
	private static volatile ManagedServiceProcessor instance;
	private final BenchmarkUtil benchmark = CMActivator.benchmark;

	/**
	 * The null check is repeated under CMActivator.configLock so only one instance is created;
	 * creation and init run under that lock.
	 */
	static ManagedServiceProcessor getInstance() {
		if (instance != null) {			
			return instance;
		} else {
			synchronized (CMActivator.configLock) {
				if (instance != null) {
					return instance;
				}
				instance = new ManagedServiceProcessor();
				instance.init();
			
				return instance;
			}
		}
	}		
	
	/**
	 * Does nothing when no instance exists; otherwise it stops the instance and clears it under
	 * the lock getInstance uses, so a later getInstance builds a fresh one.
	 */
	static void dispose() {
		if (instance == null) {
			return;
		}
		
		synchronized (CMActivator.configLock) {			
			instance.stop();
			instance = null;
		}
	}
	
	private ManagedServiceProcessor() {		
		bc = ConfigurationAdminImpl.context;
		resmanRef = bc.getServiceReference(ResourceManager.class.getName());
		// resman stays null when no ResourceManager service is registered at construction time.
		resman = resmanRef == null ? null : (ResourceManager) bc.getService(resmanRef);
		queue = new Queue(10);		
	}
	
	private void init() {
		try {			
			// serviceChanged takes the same lock, so a plugin event that arrives while the
			// listener is being added waits until the initial count is set.
			synchronized (serviceLock) {//Getting the configuration plugin is a critical section
				ServiceReference<?>[] pRefs = bc.getServiceReferences(ConfigurationPlugin.class.getName(), null);
				pluginCount = pRefs != null ? pRefs.length : 0;
				
				// The filter matches services whose objectClass includes ConfigurationPlugin.
				bc.addServiceListener(this, "(|(objectClass=" + ConfigurationPlugin.class.getName() + ")" + ")");
			}
		} catch (InvalidSyntaxException ignore) {
		}				
				
		//do not use filters - tracker uses only "objectClass" property for it		
		manServiceTracker = new ServiceTracker<ManagedService, ManagedService>(bc, ManagedService.class.getName(), new ManagedSCustomizer(this));			 
		manFactoryTracker = new ServiceTracker<ManagedServiceFactory, ManagedServiceFactory>(bc, ManagedServiceFactory.class.getName(), new ManagedSFactoryCustomizer(this));
		// Opening a tracker calls addingService for services that are already registered, so
		// processService can run before init returns.
		manServiceTracker.open();
		manFactoryTracker.open();			
	}	
		
	
	void processService(ServiceReference<?> sRef, boolean isMS, int type) throws IOException {
		if (stopEvents) {
			return;
		}
		CMActivator.storage.ensureStorageInit();
		
		Bundle b = sRef.getBundle();
    	// getBundle returns null once the service is unregistered, leaving nothing to update.
    	if (b == null) {
    		return;
    	}
    	
    	
    	Object pid = sRef.getProperty(Constants.SERVICE_PID);
    	// service.pid may be a single String, a String array or a Collection. Null array elements
    	// and non-String collection elements are skipped, so {"a", null, "b"} processes a and then
    	// b.
    	if (pid instanceof String) { // MUST for ManagedService and OPTIONAL for ManagedServiceFactory
        	processService((String) pid, sRef, b, isMS, type);
        } else if (pid instanceof String[]) { // MUST for ManagedService and OPTIONAL for ManagedServiceFactory
        	String[] pids = (String[]) pid;
        	for (int i = 0; i < pids.length; i++) {
        		if (pids[i] != null) {
        			processService(pids[i], sRef, b, isMS, type);        			
        		}
        	}
        } else if (pid instanceof Collection) { // MUST for ManagedService and OPTIONAL for ManagedServiceFactory
        	Iterator<?> i = ((Collection<?>) pid).iterator();
        	while(i.hasNext()) {
        		Object o; //use Object to avoid implicit cast classcastexception
        		if((o = i.next()) instanceof String) {
        			processService((String) o, sRef, b, isMS, type);
        		}
        	}
        }
	}
	
	private final void processService(String pid, ServiceReference<?> sRef, Bundle b, boolean isMS, int type) throws IOException {
		if (pid == null) {
			return;
		}
		
		// ManagedService branch: the lookup and the callback both run while holding configLock,
		// the lock that getInstance and dispose also use.
		if (isMS) {						 
			synchronized (CMActivator.configLock) {
	    		if (!ConfigurationAdminImpl.configs.isEmpty()) {
	    			ConfigurationImpl config = ConfigurationAdminImpl.configs.get(pid);	    			
	    			// For REGISTERED or MODIFIED, a stored configuration that passes the location
	    			// check is delivered right away. A missing or mismatched one is queued as a
	    			// CMEvent that carries only the service reference. While configurations exist,
	    			// UNREGISTERING does nothing here.
	    			if ((type == ServiceEvent.REGISTERED) || (type == ServiceEvent.MODIFIED)) {
	    				if ((config != null) && CMUtil.checkLocation(config, null, b)) {
	    					try {
	    						config.callBackManagedService(sRef, null);
	    					} catch (IOException ioe) {
	    						logger.error("[CM] Error while storing configuration with PID: {0}", config.pid, ioe);
	    					}
	    				} else {
	    					processCMEvent(new CMEvent(null, null, (byte) 0, sRef));
	    				}
	    			}	    			
	    		} else {
	    			// With no configurations stored, the service is queued as a CMEvent whatever
	    			// the event type.
	    			processCMEvent(new CMEvent(null, null, (byte) 0, sRef));
	    		}
			}
    		return;
    	}//if MS

    	// Factory branch: neither an unregistering factory nor an empty factory map leads to a
    	// callback.
    	if (type == ServiceEvent.UNREGISTERING || ConfigurationAdminImpl.configsF.isEmpty()) {
    		return;
    	}
    	
    	
    	synchronized (CMActivator.configLock) {
    		List<ConfigurationImpl> factoryConfigs = ConfigurationAdminImpl.configsF.get(pid);
    		if (factoryConfigs == null) {
    			return;
    		}
    		
	    	for (int i = 0; i < factoryConfigs.size(); i++) {
	    		ConfigurationImpl config = factoryConfigs.get(i);
	    		// A factory configuration for this pid is delivered only if its state is not 2, it
	    		// has properties and it passes the location check. A storage error for one
	    		// configuration is logged and the loop goes on.
	    		if (config.state != 2) {
		    		if(config.props != null) {
		    		if(CMUtil.checkLocation(config, null, b)) {
			    		try {
				    		config.callBackManagedService(sRef, null);
				    	} catch (IOException ioe) {
				    		logger.error("[CM] Error while storing configuration with PID: {0}", config.pid, ioe);
				    	}
		    		}
		    		}
	    		}
	    	}//for  			
    	}//synch				
	}	 	
	
	void processCMEvent(CMEvent event) {
		if (stopEvents) {
			return;
		}
		// Checking, creating and using the dispatcher under dispLock stops callBack from clearing
		// it between the null check and the add.
		synchronized (dispLock) {
			if (dispatcher == null) {
				try {
					// Type 1 reaches dispatchPrivileged below, which builds the dispatcher and
					// starts its thread.
					PrivilegedRunner.doPrivileged(null, this, 1, null);
				} catch (Exception e) {
					logger.error("Unable to execute/create dispatcher!", e);
				}
			}
			
			// A null event only wakes the dispatcher; callBack sends one after it drops the old
			// dispatcher.
			if (event == null) {
				dispatcher.wake();
			} else {
				dispatcher.addProcessedObject(new CMEventWrapper(this, event, benchmark));
			}
		}
	}		
	
	public final Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
		if (type == 1) {	 			
			dispatcher = new CMAsynchDispatcher(this, queue, bc);
			
			synchronized (serviceLock) {
				new Thread(dispatcher, "CM Managed Services Thread").start();
			}			
		}
		return null;
	}
	
	void stop() {
		// Set first, so events that arrive during shutdown are dropped before the trackers close.
		stopEvents = true;
		if (resmanRef != null) {
			bc.ungetService(resmanRef);
		}
		synchronized (dispLock) {
			if (dispatcher != null) {
				dispatcher.close();
			}
		}
		if (manServiceTracker != null) {
			manServiceTracker.close();
		}
		if (manFactoryTracker != null) {
			manFactoryTracker.close();
		}
	}

	/**
	 * Reached through the CallbackObject interface. When the first parameter wraps an event with a
	 * service reference, that reference is logged. Clearing dispatcher makes the following
	 * processCMEvent(null) build and start a new dispatcher over the same queue and then wake it.
	 */
	public void callBack(Object... params) {
		synchronized(dispLock) { 
			if (params != null && params.length > 0 && params[0] instanceof CMEventWrapper) {
				CMEventWrapper wrapper = (CMEventWrapper) params[0];
				if (wrapper != null && wrapper.event != null && wrapper.event.sRef != null) {
					logger.error(Messages.EVENT_THREAD_UPDATE_PID, wrapper.event.sRef, null);
				}
			}
			dispatcher = null;
		}
		processCMEvent(null);
	}
	
	/**
	 * Keeps track of the number of registered configuration plugins.
	 */
	public void serviceChanged(ServiceEvent event) {
		int type = event.getType();
		// MODIFIED does not change which plugins are registered, so only REGISTERED and
		// UNREGISTERING adjust pluginCount.
		if (type == ServiceEvent.MODIFIED) {
			return;
		}
		
		ServiceReference<?> sRef = event.getServiceReference();
		String[] oClasses = (String[]) sRef.getProperty(Constants.OBJECTCLASS);
		synchronized (serviceLock) { //Getting the configuration plugin is a critical section
			for (int i = 0; i < oClasses.length; i++) {
				switch (type) {
					case ServiceEvent.REGISTERED :pluginCount++;break;
					case ServiceEvent.UNREGISTERING :pluginCount--;break;
		        }
			}
		}		
	}		
}
