package com.zalnoren.mbs.services.upnp.abstractdevice;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A service of an {@link AbstractUPnPDevice}. While its device is registered it tracks the
 * UPnPEventListener services, and {@link #notifyListeners(Dictionary)} sends the changed state
 * variables to those whose "upnp.filter" matches this device and service.
 */
public abstract class AbstractUPnPService implements UPnPService {

	private AbstractUPnPDevice parent;
	private ServiceTracker tracker;

	void setParent(AbstractUPnPDevice device) {
		parent = device;
	}

	void registerListener(BundleContext bc) {
		tracker = new ServiceTracker(bc, UPnPEventListener.class.getName(), null);
		tracker.open();
	}

	void unregisterListener() {
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	/**
	 * Sends the changed state variables (name to new value) to the matching event listeners.
	 * Does nothing while the device is not registered.
	 */
	protected void notifyListeners(Dictionary events) {
		// Copied once so a concurrent unregisterListener, which nulls the field, cannot leave t
		// null between the check and its use.
		ServiceTracker t = tracker;
		ServiceReference[] refs = t != null ? t.getServiceReferences() : null;
		// ServiceTracker gives null, not an empty array, when it tracks nothing.
		if (refs == null) {
			return;
		}
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// parent must have been set before the tracker was opened, or this throws.
		props.put(UPnPDevice.UDN, parent.getUDN());
		props.put(UPnPDevice.TYPE, parent.getType());
		props.put(UPnPService.ID, getId());
		props.put(UPnPService.TYPE, getType());
		for (ServiceReference ref : refs) {
			Object filter = ref.getProperty(UPnPEventListener.UPNP_FILTER);
			// A listener without a filter receives every event of every device and service.
			if (filter == null || ((Filter) filter).match(props)) {
				// The listener may have gone away since the references were taken, so getService
				// can give null.
				UPnPEventListener listener = (UPnPEventListener) t.getService(ref);
				if (listener != null) {
					listener.notifyUPnPEvent(parent.getUDN(), getId(), events);
				}
			}
		}
	}
}
