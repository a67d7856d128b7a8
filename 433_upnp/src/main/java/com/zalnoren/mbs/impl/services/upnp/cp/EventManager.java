package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.cp.api.ListenerWrapper;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPDeviceImpl;
import com.zalnoren.mbs.impl.services.upnp.cp.api.UPnPServiceImpl;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectCreator;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPEventListener;

/**
 * EventManager handles the maintenance of the restrictions for the
 * serviceFilter. Matching started when UPnPEventListener is added.
 * 
 */
public class EventManager implements ObjectCreator, ServiceListener {
	/**
	 * A thread name for that listeners adder threads
	 */
	private static final String EVENT_LISTENER_ADDER_NAME = "[UPnPDriver.ControlPoint] - EventListener Adder";

	/**
	 * A thread name for that listeners remover threads
	 */
	private static final String EVENT_LISTENER_REMOVER_NAME = "[UPnPDriver.ControlPoint] - EventListener Remover";

	/**
	 * ListenerHolderId (Integer) to ListenerWrapper map.
	 */
	Dictionary holderIdToListenerWrapper = new Hashtable(5);

	/**
	 * ServiceReference to ListenerHolderId (Integer) map.
	 */
	Dictionary listenerSRefToHolderId = new Hashtable(5);

	/**
	 * ListenerHolderId (Integer) to ServiceReference map.
	 */
	Dictionary holderIdToListenerSRef = new Hashtable(5);

	/**
	 * ListenerHolderId (Integer) to ListenerHolder map.
	 */
	Dictionary holderIdToHolder = new Hashtable(5);

	/**
	 * ListenerHolderId (Integer) to ServiceReference, used in maintainance of
	 * pending adding operations.
	 */
	Dictionary pendingAdd = new Hashtable(5);

	/**
	 * Description: Returns a ListenerAdder object.
	 * 
	 * @return ListenerAdder object as Object
	 * @see com.zalnoren.util.pool.ObjectCreator#getInstance()
	 */
	public Object getInstance() {
		return new ListenerAdder();
	}

	/**
	 * Description: Removes the service restrictions from a service belonging to
	 * this UPnP device branch.
	 * 
	 * @param device
	 *            the UPnP device which services to process
	 * @param unsubscribe
	 *            should unicast unsubscribe message be send
	 */
	public void removedRootDevice(UPnPDeviceImpl device, boolean unsubscribe) {
		// Services of the whole device tree are collected first, then their listeners are taken
		// off one by one.
		List servs = new ArrayList();

		getServices(device, servs);

		int size = servs.size();
		for (int i = 0; i < size; i++) {
			UPnPServiceImpl serv = (UPnPServiceImpl) servs.get(i);

			if (!unsubscribe) {
				serv.disableUnsubscribe();
			}

			// Drains every wrapper from the service. The listener service is released only when
			// the wrapper has no remaining sources, meaning no other service still points to it.
			ListenerWrapper tmp = serv.removeEventListener();
			while (tmp != null) {
				if (tmp.sources.isEmpty()) {

					holderIdToListenerWrapper.remove(tmp.id);
					holderIdToHolder.remove(tmp.id);
					// the listener wrapper does not keep the service reference
					Object ref;
					if (null != (ref = holderIdToListenerSRef.remove(tmp.id))) {
						listenerSRefToHolderId.remove(ref);
						Shared.bc.ungetService((ServiceReference) ref);
					}
				}
				tmp = serv.removeEventListener();
			}
		}
	}

	/**
	 * Description: Returns all services beloning to the given device branch.
	 * 
	 * @param device
	 *            the device to process
	 * @param services
	 *            a list that to collect the services
	 */
	private void getServices(UPnPDeviceImpl device, List services) {
		UPnPServiceImpl[] srvs = device.getServicesI();

		if (srvs != null) {
			for (int i = 0; i < srvs.length; i++) {
				services.add(srvs[i]);
			}
		}

		UPnPDeviceImpl[] devs = device.getEmbeddedDevices();
		if (devs != null && devs.length > 0) {
			for (int i = 0; i < devs.length; i++) {
				getServices(devs[i], services);
			}
		}
	}

	/**
	 * Description: Adds an UPnP Event Listener restrictions to an services
	 * belonging to new arrived UPnP device branch.
	 * 
	 * @param device
	 *            a new arrived UPnP device branch
	 */
	public void addedRootDevice(UPnPDeviceImpl device) {
		List servs = new ArrayList(10);

		getServices(device, servs);

		ServiceReference[] list = null;
		try {
			list = Shared.bc.getServiceReferences(UPnPEventListener.class.getName(), null);
		} catch (Exception e) {
			Logger.trace(1, "EventManager.java", 104, "EventManager", "addedRootDevice",
					"Unexpected exception while collecting UPnP Event Listeners.", e);
		}

		if ((list != null) && (list.length > 0)) {
			for (int i = 0; i < list.length; i++) {
				// Listeners marked with this property are skipped here, just as in serviceChanged.
				if (list[i].getProperty("GatewayRuntimeUPnPExportListener") != null)
					// export listener
					continue;

				Filter fi = (Filter) list[i].getProperty(UPnPEventListener.UPNP_FILTER);

				if (null == fi) {
					// Falls back to a listener-supplied Filter object under the "Filter.Object"
					// key when UPNP_FILTER is absent.
					fi = (Filter) list[i].getProperty("Filter.Object");
				}

				if (null != fi) {
					// One Hashtable is reused for each service: it is filled, matched, then
					// cleared at the end of the loop.
					Hashtable x = new Hashtable(4, 1);

					for (int j = 0; j < servs.size(); j++) {
						UPnPServiceImpl xtmp = (UPnPServiceImpl) servs.get(j);

						Statics.fillProp(x, xtmp);

						Integer id = null;

						if (fi.match(x)) {
							UPnPEventListener listener = null;

							ListenerHolder tmp = null;
							// A listener that matched an earlier service or device reuses its
							// holder id, so the service is fetched once and one wrapper is shared
							// by all matching services.
							if (null != (id = (Integer) listenerSRefToHolderId.get(list[i]))) {
								// listener is already instantiated (from other device filter
								// that was satisfied earlier)
								tmp = (ListenerHolder) holderIdToHolder.get(id);
								listener = tmp.listener;
							} else {
								try {
									listener = (UPnPEventListener) Shared.bc.getService(list[i]);

									synchronized (holderIdToHolder) {

										tmp = new ListenerHolder(listener);
										id = new Integer(System.identityHashCode(tmp));
										holderIdToHolder.put(id, tmp);
									}
									listenerSRefToHolderId.put(list[i], id);
									holderIdToListenerSRef.put(id, list[i]);
								} catch (Exception e) {
									Logger.trace(1, "EventManager.java", 142, "EventManager",
											"addedRootDevice", "An error while accessing the UPnP Event Listener.", e);
								}

							}

							if (listener == null) {
								// If getService failed, this service is skipped; the id may still
								// be null.
								continue;
							}

							ListenerWrapper wr;
							wr = (wr = (ListenerWrapper) holderIdToListenerWrapper.get(id)) == null
									? new ListenerWrapper()
									: wr;

							// A new wrapper is filled in and stored once; a wrapper that already
							// exists is only attached to more services.
							if (wr.listener == null) {
								wr.id = id;
								wr.listener = listener;
								holderIdToListenerWrapper.put(id, wr);
							}

							xtmp.addEventListener(wr);
						}
						x.clear();
					}
				}
			}
		}
	}

	/**
	 * Description: Registers the listener holder and schedules an asynchronous
	 * update of the restrictions of the listener on the services of the
	 * registered devices.
	 * 
	 * @param listener
	 *            an UPnPEventListener instance
	 * @param props
	 *            the service properties of the listener
	 * @param tmp
	 *            a subscription listener holder
	 * @return the ListenerHolder id
	 */
	Integer addListener(UPnPEventListener listener, Map props, ListenerHolder tmp) {
		Integer id = null;
		synchronized (holderIdToHolder) {
			// The identity hash of the holder becomes its id, which also keys the wrapper, the
			// ServiceReference, and pendingAdd.
			id = new Integer(System.identityHashCode(tmp));
			holderIdToHolder.put(id, tmp);
		}
		// The adder comes from a pool and is filled, then run on the thread pool, so matching
		// against devices happens after this method returns.
		ListenerAdder lsadd = (ListenerAdder) Statics.listenerAdders.getObject();

		lsadd.setListener(listener, props, true, id);

		Shared.tp.execute(lsadd, EVENT_LISTENER_ADDER_NAME);

		return id;
	}

	/**
	 * Removes the listener holder with the given id and schedules an
	 * asynchronous removal of the listener.
	 * 
	 * @param id
	 *            the ListenerHolder id
	 */
	void removeListener(Integer id) {
		UPnPEventListener listener = null;
		synchronized (holderIdToHolder) {
			ListenerHolder lh = (ListenerHolder) holderIdToHolder.remove(id);
			// An unknown or already removed id does nothing, so removing twice is harmless.
			if (lh == null) {
				return;
			} else {
				listener = lh.listener;
			}
		}

		ListenerAdder lsadd = (ListenerAdder) Statics.listenerAdders.getObject();
		lsadd.setListener(listener, null, false, id);
		Shared.tp.execute(lsadd, EVENT_LISTENER_REMOVER_NAME);
	}

	/**
	 * Description: This method is called when an UPnPEventListener service is
	 * registered.
	 * 
	 * @param sr
	 *            a ServiceReference object belonging to an UPnPEventListener
	 */
	private void preAddListener(ServiceReference sr) {
		UPnPEventListener tmp = (UPnPEventListener) Shared.bc.getService(sr);

		String[] keys = sr.getPropertyKeys();
		Map props = null;
		if (keys != null && keys.length > 0) {
			props = new HashMap(keys.length, 1);
			for (int i = 0; i < keys.length; i++) {
				props.put(keys[i], sr.getProperty(keys[i]));
			}
		}

		Integer idtmp = null;
		ListenerHolder lhtmp = new ListenerHolder(tmp);
		synchronized (pendingAdd) {
			pendingAdd.put((idtmp = new Integer(System.identityHashCode(lhtmp))), sr);
		}
		// The reference-to-id maps are filled before the asynchronous add starts, so an
		// UNREGISTERING event that arrives during the add can still find the id.
		listenerSRefToHolderId.put(sr, idtmp);
		holderIdToListenerSRef.put(idtmp, sr);
		addListener(tmp, props, lhtmp);
	}

	/**
	 * Description: It handles UPnPEventListeners apperances and disappearances.
	 * 
	 * @param se
	 *            ServiceEvent object
	 * @see org.osgi.framework.ServiceListener#serviceChanged(ServiceEvent)
	 */
	public void serviceChanged(ServiceEvent se) {
		if (se.getType() == ServiceEvent.REGISTERED) {
			ServiceReference sr = se.getServiceReference();

			if (sr.getProperty("GatewayRuntimeUPnPExportListener") != null)
				// export listener
				return;

			preAddListener(sr);
		} else if (se.getType() == ServiceEvent.UNREGISTERING) {
			ServiceReference sr = se.getServiceReference();
			// Only listeners this manager tracked are released. The reference is removed first, so
			// a repeated UNREGISTERING event finds nothing.
			Integer holderId = (Integer) listenerSRefToHolderId.remove(sr);

			if (holderId != null) {
				holderIdToListenerSRef.remove(holderId);
				removeListener(holderId);
				Shared.bc.ungetService(sr);
			}
		}
	}
}
