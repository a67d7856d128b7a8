/*
 * Tracks the PeripheralAdmin service through a ServiceTracker and, when one is added, wraps it in
 * three remote handler objects and registers each as an exported service with its own PID and a
 * list of "PID/method" names. The peripheral and descriptor handlers both take the tracked admin,
 * while the observer handler takes only the bundle context. When the tracked service is removed or
 * the bundle stops, the three registrations are withdrawn. The bundle context and a SecurityUtil
 * are kept in static fields so the handler classes can reach them through getContext and
 * getSecurityUtil.
 */
package com.zalnoren.mbs.impl.services.peripheral.remote;

import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.mbs.services.peripheral.remote.PeripheralAdminHandler;
import com.zalnoren.mbs.services.peripheral.remote.PeripheralDescriptorAdminHandler;
import com.zalnoren.mbs.services.peripheral.remote.PeripheralObserverHandler;
import com.zalnoren.util.security.SecurityUtil;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator,ServiceTrackerCustomizer {

	private static final String PERIPHERAL_PID = "PeripheralAdmin";
	private static final String PERIPH_DESCRIPTOR_PID = "PeripheralDescriptorAdmin";
	private static final String PERIPH_OBSERVER_PID = "PeripheralObserverAdmin";
	
	private static final String PERIPHERAL_SERVICE_NAME = PeripheralAdmin.class.getName();
	private static final String PERIPHERAL_DESCR_REMOTE_SERVICE_NAME = PeripheralDescriptorAdminHandler.class.getName();
	private static final String PERIPHERAL_REMOTE_SERVICE_NAME = PeripheralAdminHandler.class.getName();
	private static final String PERIPHERAL_OBSERVER_REMOTE_SERVICE_NAME = PeripheralObserverHandler.class.getName();
	
	/**
	 * Bare method names that remote callers may invoke on each handler; createExportedMethodsArray
	 * prefixes each one with its handler's PID.
	 */
	private static final String[] PERIPHERAL_REMOTE_METHODS = {"getPeripherals", "getPeripheral", "addPeripheral", "removePeripheral", "actionPeripheral", "assocPeripheral"};
	private static final String[] PERIPHERAL_DESCR_REMOTE_METHODS = {"addDescriptor", "removeDescriptor", "getDescriptors", "getDescriptor", "setPeripheralDescriptor", "setDescriptors", "actionDriver"};
	private static final String[] PERIPHERAL_OBSERVER_REMOTE_METHODS = {"getObservers", "actionObserver"};
	/**
	 * Value for "service.exported.interfaces": the single entry "*" exports every interface the
	 * registered service object is published under.
	 */
	private static final String[] STAR = new String[] {"*"};
	
	private ServiceTracker tracker;
	private PeripheralAdmin periphAdmin;
	private ServiceRegistration perServReg;
	private PeripheralDescriptorHandlerImpl periphDescrAdminImpl;
	private PeripheralAdminHandler perAdminImpl;
	private PeripheralObserverHandler perObserverImpl;
	
	/**
	 * Static so handler classes can reach it through getContext; it is null until start has run.
	 */
	private static BundleContext bc;
	private ServiceRegistration periphDescrServReg;
	private ServiceRegistration periphObserverServReg;
	/**
	 * Shared by the handlers, which use it to read boolean properties and to start and stop
	 * bundles.
	 */
	private static final SecurityUtil securityUtil = new SecurityUtil(true);
	
	public void start(BundleContext bc) {
		// Must be assigned before tracker.open(), because open can call addingService straight
		// away, and addingService reads bc.
		Activator.bc = bc;
		tracker = new ServiceTracker(bc, PERIPHERAL_SERVICE_NAME, this);
		tracker.open();
	}

	public void stop(BundleContext bc) {
		if(tracker != null){
			// Closing the tracker calls removedService for each tracked service, which already
			// unregisters the handlers; the close() that follows then finds null fields and does
			// nothing.
			tracker.close();
			tracker = null;
		}
		close();
	}
	
	/**
	 * Unregisters in the reverse order of registration and nulls each field, so a second call is a
	 * no-op.
	 */
	private void close(){
		if(periphObserverServReg != null){
			periphObserverServReg.unregister();
			periphObserverServReg = null;
		}
		if(periphDescrServReg != null){
			periphDescrServReg.unregister();
			periphDescrServReg = null;
		}
		if(perServReg != null){
			perServReg.unregister();
			perServReg = null;
		}
	}
	
	/**
	 * Example: pid "PeripheralObserverAdmin" with {"getObservers", "actionObserver"} yields
	 * {"PeripheralObserverAdmin/getObservers", "PeripheralObserverAdmin/actionObserver"}.
	 */
	private static String[] createExportedMethodsArray(String pid, String[] exportedMethods){
		int methodsNumber = exportedMethods.length;
		String[] expMethodsArr = new String[methodsNumber];
		for (int i = 0; i < methodsNumber; i++) {
			String methodString = pid + '/' + exportedMethods[i];
			expMethodsArr[i] = methodString;
		}
		return expMethodsArr;
	}

	/**
	 * Returning the service object tells the tracker to keep tracking it; that same object is
	 * passed back later to removedService.
	 */
	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);
		periphAdmin = (PeripheralAdmin)service;
		perAdminImpl = new PeripheralAdminHandlerImpl(periphAdmin);
		perServReg = registerRemoteHandler(PERIPHERAL_REMOTE_SERVICE_NAME, PERIPHERAL_PID, 
										   PERIPHERAL_REMOTE_METHODS, perAdminImpl);
		periphDescrAdminImpl = new PeripheralDescriptorHandlerImpl(periphAdmin);
		periphDescrServReg = registerRemoteHandler(PERIPHERAL_DESCR_REMOTE_SERVICE_NAME, PERIPH_DESCRIPTOR_PID, 
										   		   PERIPHERAL_DESCR_REMOTE_METHODS, periphDescrAdminImpl);
		perObserverImpl = new PeripheralObserverHandlerImpl(bc);
		periphObserverServReg = registerRemoteHandler(PERIPHERAL_OBSERVER_REMOTE_SERVICE_NAME, PERIPH_OBSERVER_PID, 
											   		  PERIPHERAL_OBSERVER_REMOTE_METHODS, perObserverImpl);
		return service;
	}
	
	private static ServiceRegistration registerRemoteHandler(String serviceName, String pid, 
															 String[] remoteMethods, Object service){
		// Capacity 3 with load factor 1 holds exactly the three properties below without resizing.
		Hashtable props = new Hashtable(3, 1f);
		props.put(Constants.SERVICE_PID, pid);
		props.put("service.exported.interfaces", STAR);
		props.put("remote.exported.methods", createExportedMethodsArray(pid, remoteMethods));
		return bc.registerService(serviceName, service, props);
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		// The handlers are unregistered before the admin service is released, so none stays
		// published for remote calls once its admin has been released.
		close();
		bc.ungetService(reference);
	}
	
	/**
	 * Returns bundle context
	 */
	public static BundleContext getContext(){
		return bc;
	}
	
	protected static SecurityUtil getSecurityUtil(){
		return securityUtil;
	}

}
