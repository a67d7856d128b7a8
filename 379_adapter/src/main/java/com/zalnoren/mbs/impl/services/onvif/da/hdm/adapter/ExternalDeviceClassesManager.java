/*
 * Tracks OnvifDeviceClassProvider services and keeps three things in step with them: the provider
 * list, the device classes recorded in ProtocolAdapterInfoImpl, and the custom services of each
 * known device. When a provider arrives, its classes are added and it is offered to every device
 * in the shared device map; when one leaves, its classes are removed and each device drops its
 * services. `lock` guards the provider list. `devicesLock`, supplied by the owner of the device
 * map, guards device iteration. Providers can be looked up by ONVIF service UUID. init must be
 * called before any callbacks arrive, and deinit stops tracking.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ExternalDeviceClassesManager implements ServiceTrackerCustomizer {

	private static final String LOG_HEADER = "[ExternalDeviceClassesManager]: ";
	
	private BundleContext bc = null;
	
	private ProtocolAdapterInfoImpl info = null;
	
	/**
	 * Shared with the caller; each value is cast to HomeDeviceSpiImpl and iterated only under
	 * devicesLock.
	 */
	private Map hdmDevices = null;
	
	private List<OnvifDeviceClassProvider> dcProviders = new LinkedList<OnvifDeviceClassProvider>();
	
	private ServiceTracker tracker = null;
	
	private Object lock = new Object();
	
	private Object devicesLock = null;
	

	public ExternalDeviceClassesManager(BundleContext bc, 
			ProtocolAdapterInfoImpl info,
			Map hdmDevices,
			Object devicesLock) {
		this.bc = bc;
		this.info = info;
		this.hdmDevices = hdmDevices;
		this.devicesLock = devicesLock;
	}
	
	public void init() {
		if (tracker == null) {
			// Repeated calls are ignored while a tracker is open.
			tracker = new ServiceTracker(bc, OnvifDeviceClassProvider.class.getName(), this);
			tracker.open();
			Logger.debug(LOG_HEADER + "service tracker opened", null);
		}
	}
	
	public void deinit() {
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	@Override
	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);
		
		if (service instanceof OnvifDeviceClassProvider) {
			OnvifDeviceClassProvider dcProvider = 
					(OnvifDeviceClassProvider) service;
			
			synchronized (lock) {
				Logger.debug(LOG_HEADER + "adding dcProvider " + dcProvider.getProviderId() + " - " + dcProvider, null);
				
				Set<Class<? extends FunctionalItem>> deviceClasses = 
						dcProvider.getSupportedDeviceClasses();
				
				// The provider's classes are recorded before the provider becomes visible to
				// lookups.
				info.addDeviceClasses(deviceClasses);
				
				dcProviders.add((OnvifDeviceClassProvider) service);
			}
			
			// Runs after lock is released, so lock and devicesLock are never held together here.
			offerDCProvider(dcProvider);
		}
		
		return service;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	@Override
	public void modifiedService(ServiceReference reference, Object service) {
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	@Override
	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof OnvifDeviceClassProvider) {
			OnvifDeviceClassProvider dcProvider = 
					(OnvifDeviceClassProvider) service;
			
			synchronized (lock) {
				Logger.debug(LOG_HEADER + "removing dcProvider " + dcProvider.getProviderId() + " - " + dcProvider, null);
				
				Set<Class<? extends FunctionalItem>> deviceClasses = 
						dcProvider.getSupportedDeviceClasses();
				
				info.removeDeviceClasses(deviceClasses);
				
				dcProviders.remove(service);
				
				// Releases the service obtained in addingService once the provider is unlisted.
				bc.ungetService(reference);
			}
			
			removeDCProvider(dcProvider);
		}
		
	}
	
	/**
	 * Returns the first supporting provider in arrival order, or null.
	 */
	public OnvifDeviceClassProvider getProvider(String serviceUUID) {
		synchronized (lock) {
			OnvifDeviceClassProvider dcProvider = null;
			
			Iterator it = dcProviders.iterator();
			while (it.hasNext()) {
				dcProvider = (OnvifDeviceClassProvider) it.next();
				
				if (isServiceSupported(dcProvider, serviceUUID)) {
					return dcProvider;
				}
			}
			
			return null;
		}
	}
	
	
	public List<OnvifDeviceClassProvider> getProviders(String serviceUUID) {
		synchronized (lock) {
			// Returns a new list that is empty when no provider supports the UUID.
			List<OnvifDeviceClassProvider> providers = new ArrayList();
			
			for (OnvifDeviceClassProvider dc : dcProviders) {
				if (isServiceSupported(dc, serviceUUID)) {
					providers.add(dc);
				}
			}
			
			return providers;
		}
	}

	public static boolean isServiceSupported(OnvifDeviceClassProvider provider, String serviceUUID) {
		Set<String> services = provider.getSupportedOnvifServices();
		
		// A provider with a null service set supports nothing.
		if (services == null) {
			return false;
		}
		
		return services.contains(serviceUUID);
	}
	
	private void offerDCProvider(OnvifDeviceClassProvider dcProvider) {
		synchronized (devicesLock) {
			// Every known device is offered the new provider, whether or not it has ONVIF services
			// without a device-class object.
			Iterator it = hdmDevices.values().iterator();
			while (it.hasNext()) {
				HomeDeviceSpiImpl device = (HomeDeviceSpiImpl) it.next();
				
				Logger.debug(LOG_HEADER + "Detected Onvif services without DCO in device " + device.getUID(), null);
				device.initCustomServices(dcProvider);
			}
		}
	}
	
	private void removeDCProvider(OnvifDeviceClassProvider dcProvider) {
		synchronized (devicesLock) {
			Iterator it = hdmDevices.values().iterator();
			while (it.hasNext()) {
				HomeDeviceSpiImpl device = (HomeDeviceSpiImpl) it.next();
				device.removeCustomServices(dcProvider);
			}
		}
	}

}
