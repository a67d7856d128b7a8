package com.zalnoren.mbs.impl.services.jsonrpc.event.json;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/*
 * Instances of this class are bound to HTTP session objects.
 * The subscriptions are kept here. On session invalidation all the subscriptions are closed.
 */
class SessionManager implements HttpSessionBindingListener {

	//reference to the Log object
	private final Log log;

	//id of the SessionManager
	private final String id;

	/*
	 * the sessions list contains a reference to all the SessionManager objects.
	 * This list is cleaned up when SessionManager objects are
	 * unbound from their session
	 */
	private final List sessions;
	
	/*
	 * the map contains all the Subscription objects for the current
	 * session
	 */
	private final Map subscriptions = new HashMap();
	
	// reference to the Configuration object
	private final Configuration config;

	//a counter used to generate a unique identifier for the subscriptions
	private long trackCounter;
	
	
	/**
	 * The sessions list is the one owned by the Activator, and this manager removes itself from it
	 * when unbound.
	 */
	SessionManager(String id, List sessions, Configuration config, Log log){
		this.id = id;
		this.sessions = sessions;
		this.config = config;
		this.log = log;
	}

	/**
	 * Throws IllegalArgumentException rather than returning null when the id is unknown.
	 */
	Subscription getSubscription(String trackingId){
		Subscription ret = null;
		
		synchronized (this.subscriptions) {
			ret = (Subscription)this.subscriptions.get(trackingId);
		}
		if (null == ret) {
			throw new IllegalArgumentException(NLS.fmt(Messages.ERR_NO_SUBSCR, trackingId));
		}
		return ret;
	}
	
	/*
	 * called when a new topic should be registered in order to handle events received on it
	 */
	String newSubscription(String[] topics, String filter, Map props, String remoteUser) {
		String trackingId;
		synchronized (this.subscriptions) {
			// Ids are the manager id followed by a counter, for example "shared0" and "shared1",
			// so they are unique within this manager.
			trackingId = ((this.id + this.trackCounter++));
			Subscription subscription = new Subscription(trackingId, this.config, this.log, topics, filter,
					props, remoteUser);
			this.subscriptions.put(trackingId, subscription);
		}
		return trackingId;
	}
	
	/*
	 * called when the topic should be unregistered
	 */
	Boolean unsubscribe(String trackingId) {
		// A null or empty id means close all subscriptions.
		if (null != trackingId && trackingId.length() != 0) {
		
			Subscription subscription;
			synchronized (this.subscriptions) {
				subscription = (Subscription)this.subscriptions.remove(trackingId);
			}
			// Returns TRUE only if the removed subscription still had unread events, and FALSE if
			// there was no subscription with that id.
			return (null == subscription) ? Boolean.FALSE : subscription.close();							
		} else { //unregister all
			return unsubscribeAll() ? Boolean.TRUE : Boolean.FALSE;
		}
	}
	
	//closes and removes all the subscriptions of this session manager
	private boolean unsubscribeAll() {
		boolean allOk = true;
		synchronized (this.subscriptions) {
			for (Iterator i = this.subscriptions.values().iterator(); i.hasNext();) {
				// Each close result reports whether unread events were discarded, so the combined
				// value is true only if every subscription had pending events.
				allOk &= ((Subscription)i.next()).close();
			}
			this.subscriptions.clear();
		}
		return allOk;
	}

	/*
	 * Called when the session is invalidated. The session manager closes all
	 * its subscriptions and removes itself from the list of the session
	 * managers
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		unsubscribeAll();
		synchronized (this.sessions) {
			this.sessions.remove(this);
		}
	}
	
	public void valueBound(HttpSessionBindingEvent event) {
	}

}
