/*
 * Offers event subscriptions through a remote JSON call interface. start registers this object as
 * a RemoteService under the id "EA" and registers the Configuration as a ManagedService that
 * supplies queue and timeout limits. handleRequest sends each call to a SessionManager from
 * getSessionManager: either one shared manager, when a system property is set at start, or one
 * stored in each HTTP session and added to the sessions list. Subscriptions are tagged with the
 * caller's "useradmin" identity, found through the PolicyAdmin tracker. start must run before any
 * request, because request handling and Subscription registration read the static context and
 * tracker.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.event.json;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements RemoteService {
	
	private static final String PID = "EA"; //$NON-NLS-1$
	
	//ConfigAdmin PID
	private static final String PID_CM = "mbs.remote.ea"; //$NON-NLS-1$
	
	private static final String[] STAR = new String[]{"*"}; //$NON-NLS-1$

	private static final String SESSION_ATTR = "com.zalnoren.remote.json.ea.subscription"; //$NON-NLS-1$

	/**
	 * Published in the remote.exported.methods registration property in start; each name carries
	 * the PID prefix, for example "EA/poll".
	 */
	private static final String[] EXPORTED_METHODS = new String[]{
			PID + "/subscribe",  //$NON-NLS-1$
			PID + "/unsubscribe",  //$NON-NLS-1$
			PID + "/poll",  //$NON-NLS-1$
			PID + "/unsubscribeAll",  //$NON-NLS-1$
	}; //$NON-NLS-1$
	
	//SessionManager instances, one for each HTTP session
	private final List sessions = new ArrayList();
	
	private ServiceRegistration regCM;
	
	private ServiceRegistration reg;
	
	private Log log;
	
	private SessionManager sharedSessionManager;
	
	// whether all HTTP sessions use a single shared session manager
	private boolean enableSharedSessions;

	// system property that enables the shared session manager
	private static final String KEY_ENABLE_SHARED_SESSIONS = "mbs.remote.ea.enablesharedsessions"; //$NON-NLS-1$

	// id of the shared session manager
	private static final String SHARED_SESSION_ATTR_VALUE = "shared"; //$NON-NLS-1$
	
	private final Configuration config = new Configuration();
	
	/**
	 * Static so Subscription can register its EventHandler service with it; set in start and reset
	 * to null in stop.
	 */
	static BundleContext context;
	
	static ServiceTracker<PolicyAdmin, PolicyAdmin> padminTracker;
		
	public void start(BundleContext context) {
		Activator.context = context;
		this.log = new Log(context);
		padminTracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>(context, PolicyAdmin.class, null);
		padminTracker.open();
		// Boolean.getBoolean is true only when the system property's text equals "true", ignoring
		// case; it is read once on each start.
		this.enableSharedSessions = Boolean
				.getBoolean(KEY_ENABLE_SHARED_SESSIONS);
		if (this.enableSharedSessions) {
			this.log.info(NLS.fmt(Messages.SHARED_SESSIONS, null));
			this.sharedSessionManager = new SessionManager(
					SHARED_SESSION_ATTR_VALUE, this.sessions, this.config,
					this.log);
			// Listing the shared manager in sessions makes stop close its subscriptions too.
			this.sessions.add(this.sharedSessionManager);
		}

		Hashtable props = new Hashtable(5);
		props.put(Constants.SERVICE_PID, PID);
		props.put("service.exported.interfaces", STAR); //$NON-NLS-1$
		props.put("remote.exported.methods", EXPORTED_METHODS); //$NON-NLS-1$
		this.reg = context.registerService(RemoteService.class.getName(), this,
				props);

		// configuration
		props = new Hashtable(2);
		props.put(Constants.SERVICE_PID, PID_CM);
		this.regCM = context.registerService(ManagedService.class.getName(),
				this.config, props);
	}

	public void stop(BundleContext context) {
		if (this.regCM != null) {
			this.regCM.unregister();
			this.regCM = null;
		}
		
		if (this.reg != null) {
			this.reg.unregister();
			this.reg = null;
		}
		
		if (log.getDebug()) {
			this.log.debug(NLS.fmt(Messages.CLEANUP_ALL, Integer.toString(this.sessions.size())), null);
		}

		Object[] sess;
		// The list is copied and cleared under the lock, and the managers are closed afterwards
		// outside it, so a concurrent valueUnbound that locks the same list is not held up while
		// subscriptions close.
		synchronized (this.sessions) {
			sess = this.sessions.toArray();
			this.sessions.clear();
		}

		// A null tracking id makes each manager close and drop all of its subscriptions.
		for (int i = 0; sess != null && i < sess.length; i++) {
			((SessionManager) sess[i]).unsubscribe(null);
		}

		if (padminTracker != null) {
			padminTracker.close();
			padminTracker = null; 
		}
			
		this.log.close();
		this.log = null;
		Activator.context = null;
	}

	public Object handleRequest(String method, JSONArray params, HttpServletRequest request)
			throws Exception {
		if ("subscribe".equals(method)) { //$NON-NLS-1$
			
			// Parameter layout: index 0 is the required array of topic strings, index 1 an
			// optional filter and index 2 an optional object whose entries become registration
			// properties.
			final JSONObject object = params.optJSONObject(2);
			Map props = null;
			if (object != null) {
				props = new HashMap(10);
				for (Iterator iterator = object.keys(); iterator.hasNext();) {
					String key = (String) iterator.next();
					Object value =  object.get(key);
					props.put(key, value);
				}
			}

			final JSONArray array = params.getJSONArray(0);
			int length = array.length();
			String[] topics = new String[length];
			for (int t = 0; t < length; t++) {
				topics[t] = array.getString(t);
			}

			Object pFilter = params.opt(1);
			String filter;
			// A JSON null at index 1 means no filter; any other value is turned into text, so the
			// number 5 becomes "5".
			if (pFilter != null && !JSONObject.NULL.equals(pFilter)) {
				filter = pFilter.toString();
			} else {
				filter = null;
			} 
			
			// Returns the new tracking id, the manager id followed by its counter, for example
			// "shared0" for the first shared subscription.
			return getSessionManager(request).newSubscription(topics, filter, props, getSecurityId());
		} else if ("unsubscribe".equals(method)) { //$NON-NLS-1$
			// optString yields "" when the id is missing, and SessionManager.unsubscribe treats ""
			// like null, so every subscription of the session is closed.
			final String id = params.optString(0);
			return getSessionManager(request).unsubscribe(id);
		} else if("unsubscribeAll".equals(method)) { //$NON-NLS-1$
			return getSessionManager(request).unsubscribe(null);
		} else if ("poll".equals(method)) { //$NON-NLS-1$
			final String id = params.getString(0);
			// The flag defaults to true, which removes the returned events from the queue; an
			// unknown id makes getSubscription throw IllegalArgumentException.
			final boolean b = params.optBoolean(1, true);
			return getSessionManager(request).getSubscription(id).poll(b);
		} else {
			throw new RemoteServiceException(method, -32601);
		}
	}

	private final SessionManager getSessionManager(HttpServletRequest request) {
		if (this.enableSharedSessions) {
			return this.sharedSessionManager;
		}

		// A session is created if none exists; the manager stored as an attribute gets
		// valueUnbound when the session ends and then removes itself from sessions.
		HttpSession s = request.getSession(true);
		Object attr = s.getAttribute(SESSION_ATTR);
		SessionManager sessionManager = null;
		if (attr instanceof SessionManager) {
			sessionManager = (SessionManager) attr;
		}

		if (null == sessionManager) {
			sessionManager = this.sharedSessionManager;
			// Using the session id as the manager id makes the tracking ids from different
			// sessions differ by prefix.
			sessionManager = new SessionManager(s.getId(), this.sessions,
					this.config, this.log);
			s.setAttribute(SESSION_ATTR, sessionManager);
			synchronized (this.sessions) {
				this.sessions.add(sessionManager);
			}
			if (this.log.getDebug()) {
				this.log.debug(NLS.fmt(Messages.NEW_SESSION_MANAGER, s.getId()), null);
			}
		}
		return sessionManager;
	}
	
	/**
	 * Returns the uid of the first "useradmin" identity; null when no PolicyAdmin is tracked, it
	 * returns no list or none matches, and in that case the subscription is registered without the
	 * security ID property.
	 */
	String getSecurityId() {
		PolicyAdmin padmin = padminTracker.getService();
		if (padmin != null) {
			List<Identity> ids = padmin.getCurrentIdentities();
			if (ids != null) {
				for(Identity id : ids) {
					if (id.getType().equals("useradmin")) { //$NON-NLS-1$
						return id.getUID();
					}
				}
			}
		}
		return null;
	}
}
