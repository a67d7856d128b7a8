/*
 * Reports observer bundles to remote callers and starts, stops or restarts them by bundle ID. A
 * bundle counts as an observer when it has a symbolic name and carries the Peripheral-ObserverName
 * manifest header. Each one is described by a map of its ID, name, state and peripheral interface.
 * Reading a bundle's registered services goes through PrivilegedRunner, which calls back into
 * dispatchPrivileged with the GET_REGISTERED_SERVICES code.
 */
package com.zalnoren.mbs.impl.services.peripheral.remote;

import com.zalnoren.mbs.services.peripheral.remote.PeripheralObserverHandler;
import com.zalnoren.mbs.services.peripheral.spi.DeviceObserver;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class PeripheralObserverHandlerImpl implements PeripheralObserverHandler,PrivilegedDispatcher {
	private final BundleContext bc;
	private static final String SERVICE_DEVICE_OBSERVER = DeviceObserver.class.getName();
	/**
	 * Type code that PrivilegedRunner hands back to dispatchPrivileged to pick the privileged
	 * operation.
	 */
	private static final int GET_REGISTERED_SERVICES = 3;
	
	public PeripheralObserverHandlerImpl(BundleContext context){
		bc = context;
	}

	/**
	 * With no bundle context or no bundles, the result is an empty array rather than null.
	 */
	public Map<String, Object>[] getObservers() {
		ArrayList<Map<String, Object>> observers = new ArrayList<Map<String, Object>>();
		if(bc != null){
			Bundle bundles[] = bc.getBundles();
			if(bundles != null) {
				for(int i = 0; i < bundles.length; i++) {
			 		String symName = bundles[i].getSymbolicName();
			 		if(symName != null && null != bundles[i].getHeaders().get(PeripheralRemoteConstants.OBSERVER_MANIFEST_KEY)) {
			 			Map<String, Object> observer = new HashMap<String, Object>(4, 1.0f);
			 			observer.put(PeripheralRemoteConstants.OBSERVER_BUNDLE_ID, new Long(bundles[i].getBundleId()));
			 			observer.put(PeripheralRemoteConstants.OBSERVER_SYMBOLIC_NAME, symName);
			 			observer.put(PeripheralRemoteConstants.OBSERVER_BUNDLE_STATE, Integer.valueOf(bundles[i].getState()));
		 	
						Integer interfaceId = null;
						ServiceReference<?>[] registeredServices = null;
						try{
							// If the lookup fails, the exception is swallowed and
							// registeredServices stays null, so the loop below is skipped and the
							// interface entry is null.
							registeredServices = (ServiceReference[])PrivilegedRunner.doPrivileged(null, this, GET_REGISTERED_SERVICES, bundles[i]);
						}catch(Exception e){
							
						}
						// A DeviceObserver service sets interfaceId; later services can overwrite
						// it. Once an ID is set, a service whose first objectClass is not
						// DeviceObserver is skipped by the else-if break, even when it lists
						// DeviceObserver further on.
						for(int serviceIndex = 0; null != registeredServices && serviceIndex < registeredServices.length; serviceIndex++){
							String[] objectClasses = (String[])registeredServices[serviceIndex].getProperty("objectClass");
							for(int classIndex = 0; classIndex < objectClasses.length; classIndex++){
								if(SERVICE_DEVICE_OBSERVER.equals(objectClasses[classIndex])){
									// The "peripheral.interface" property is read through
									// toString() and must parse as an integer.
									interfaceId = Integer.valueOf(registeredServices[serviceIndex].getProperty(PeripheralRemoteConstants.PROPERTY_PERIPHERAL_INTERFACE).toString());
									break;
								}else if(null != interfaceId){
									break;
								}
							}
						}
						observer.put(PeripheralRemoteConstants.OBSERVER_INTERFACE, interfaceId);
			 			observers.add(observer);
			 		}
				}
			}
		}
 	  
		// Orders by symbolic name; entries added above always have one, so the null branches serve
		// only as a guard.
		Collections.sort(observers, new Comparator<Map<String, Object>>(){
			public int compare(Map<String, Object> arg0, Map<String, Object> arg1) {
				String name0 = (String)arg0.get(PeripheralRemoteConstants.OBSERVER_SYMBOLIC_NAME);
				String name1 = (String)arg1.get(PeripheralRemoteConstants.OBSERVER_SYMBOLIC_NAME);
				
				if (name0 == null) {
					return name1 != null ? -1 : 0;
				} else {
					 if (name1 == null) {
						 return 1;
					 } else {
						 return name0.compareTo(name1);
					 }										
				}
			}
		});
		
		return observers.toArray(new Map[observers.size()]);
	}

	public String actionObserver(String strBundleId, String action) {		
		// Parsed outside the try, so a non-numeric ID throws NumberFormatException to the caller
		// instead of being returned as text.
		long bundleId = Long.parseLong(strBundleId);
		String result = "";		
		try {
			if ("start".equals(action)) {
				Activator.getSecurityUtil().start(bc.getBundle(bundleId));
			} else if ("stop".equals(action)) {
				Activator.getSecurityUtil().stop(bc.getBundle(bundleId));
			}  else if ("restart".equals(action)) {
				// If stop throws, start is skipped, and the exception text becomes the result.
				Activator.getSecurityUtil().stop (bc.getBundle(bundleId));
				Activator.getSecurityUtil().start(bc.getBundle(bundleId));
			}
		} catch(Exception e) {
			result = e.toString();
		}

		return result;
	}
	
	/**
	 * Only GET_REGISTERED_SERVICES is handled, with arg1 being the Bundle; any other type returns
	 * null.
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) {
		switch(type){
			case GET_REGISTERED_SERVICES : {
				Bundle b = (Bundle)arg1;
				return b.getRegisteredServices();			
			}
			
		}
		return null;
	}	
}
