/*
 * Keeps a registry of ConnectedProfileHandler services, grouped by the integer in each service's
 * profileId registration property, and passes messages through them. The ServiceTracker built in
 * open calls addingService and removedService, which fill and empty two maps guarded by this
 * object's lock. The process methods and requestInvalidated copy the handler list for the
 * message's profile id, then call each handler outside the lock, logging any handler that throws
 * and moving on to the next. close uses the tracker that open creates, so open has to run first.
 */
package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.ConnectedProfileHandler;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ProfileHandlersManager
		implements
		ServiceTrackerCustomizer<ConnectedProfileHandler, ConnectedProfileHandler> {

	private final BundleContext bc;
	private final Log log;
	/**
	 * Maps a profile id to its handlers in the order they were added; a key is dropped once its
	 * list empties, so a missing key means no handlers. Guarded by this object's lock.
	 */
	private final Map<Integer, List<ConnectedProfileHandler>> connectedProfileHandlers = new HashMap<>();
	/**
	 * Guarded by this object's lock; the profile id each tracked service was added under.
	 */
	private final Map<ServiceReference<?>, Integer> profileIdsByRef = new HashMap<>();
	private ServiceTracker<ConnectedProfileHandler, ConnectedProfileHandler> sTracker;
	private final CoordinatorConnection connection;

	public ProfileHandlersManager(CoordinatorConnection connection,
			BundleContext bc, Log log) {
		this.connection = connection;
		this.bc = bc;
		this.log = log;
	}

	public void open() {
		sTracker = new ServiceTracker<ConnectedProfileHandler, ConnectedProfileHandler>(
				bc, ConnectedProfileHandler.class.getName(), this);
		sTracker.open();
	}

	public void close() {
		sTracker.close();
	}

	public ZigBeeMessage processResponseData(ZigBeeMessage response) {
		return informHandlers(connection, response, false);
	}

	public ZigBeeMessage processRequestData(ZigBeeMessage request) {
		return informHandlers(connection, request, true);
	}

	public void requestInvalidated(ZigBeeMessage request) {
		List<ConnectedProfileHandler> cHandlers = getHandlers(request
				.getProfileId());
		for (ConnectedProfileHandler handler : cHandlers) {
			try {
				handler.requestInvalidated(connection, request);
			} catch (Exception ex) {
				log.error("Error while processing data by the ConnectedProfileHandler ",
						ex);
			}
		}
	}

	@Override
	public ConnectedProfileHandler addingService(
			ServiceReference<ConnectedProfileHandler> sRef) {
		// A service without a usable profileId gets null back, which tells the tracker not to
		// track it, so removedService is never called for that service.
		Integer profileId = getProfileId(sRef);
		if (profileId != null) {
			ConnectedProfileHandler service = bc.getService(sRef);
			synchronized (this) {
				// The recorded id is used again at removal, even if the property later changes,
				// because modifiedService does nothing.
				profileIdsByRef.put(sRef, profileId);
			}
			addHandler(profileId, service);
			return service;
		}
		return null;
	}

	@Override
	public void modifiedService(ServiceReference sRef,
			ConnectedProfileHandler service) {

	}

	/**
	 * Only services that addingService accepted reach here, so the profileId recorded when adding
	 * is the one used for removal.
	 */
	@Override
	public void removedService(ServiceReference sRef,
			ConnectedProfileHandler service) {
		synchronized (this) {
			// The id taken out of the map picks the list, and removeHandler ungets the service
			// only if the handler was found there, balancing the getService in addingService.
			removeHandler(profileIdsByRef.remove(sRef), service, sRef);
		}
	}

	private synchronized void addHandler(Integer key,
			ConnectedProfileHandler handler) {
		if (!connectedProfileHandlers.containsKey(key)) {
			connectedProfileHandlers.put(key,
					new ArrayList<ConnectedProfileHandler>());
		}
		connectedProfileHandlers.get(key).add(handler);
	}

	private synchronized void removeHandler(Integer key,
			ConnectedProfileHandler handler, ServiceReference sRef) {
		List<ConnectedProfileHandler> handlers = connectedProfileHandlers
				.get(key);
		if (handlers != null && handlers.remove(handler)) {
			if (handlers.isEmpty()) {
				connectedProfileHandlers.remove(key);
			}
			bc.ungetService(sRef);
		}
	}

	private synchronized List<ConnectedProfileHandler> getHandlers(
			int profileId) {
		List<ConnectedProfileHandler> handlers = connectedProfileHandlers
				.get(profileId);
		if (handlers != null) {
			// A copy is returned so handlers run without the lock held, while the registry can
			// still change.
			return new ArrayList<ConnectedProfileHandler>(handlers);
		}
		return new ArrayList<ConnectedProfileHandler>();
	}

	private ZigBeeMessage informHandlers(CoordinatorConnection connection,
			ZigBeeMessage msg, boolean isRequest) {
		// Every handler receives the original msg, not an earlier handler's result, and the last
		// non-null result wins: if A returns X and B returns null the answer is X, but if B
		// returns Y it is Y.
		ZigBeeMessage msgToReturn = msg;
		List<ConnectedProfileHandler> handlers = getHandlers(msg.getProfileId());
		for (ConnectedProfileHandler h : handlers) {
			try {
				ZigBeeMessage tmp = isRequest ? h.processRequestData(
						connection, msg) : h.processResponseData(connection,
						msg);
				if (log.getDebug()) {
					log.debug(
							"Message after being processed by the handler: "
									+ tmp, null);
				}
				if (tmp != null) {
					msgToReturn = tmp;
				}
			} catch (Exception ex) {
				log.error(
						"Error while processing data by the ConnectedProfileHandler ",
						ex);
			}
		}
		return msgToReturn;
	}

	private Integer getProfileId(ServiceReference sRef) {
		Object profileId = sRef.getProperty("profileId");
		if (profileId != null) {
			try {
				if (profileId instanceof Integer) {
					return (Integer) profileId;
				} else {
					// Integer.decode reads decimal, 0x or # hex, and octal with a leading 0, so
					// "0x0104" and "260" both give 260, while "0104" gives 68.
					return Integer.decode(profileId.toString());
				}
			} catch (Exception e) {
				log.warning(
						"Invalid format for the value of profileId registration property : "
								+ profileId, e);
				return null;
			}
		} else {
			return null;
		}
	}
}
