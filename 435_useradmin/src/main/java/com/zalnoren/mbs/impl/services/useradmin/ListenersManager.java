/*
 * Delivers UserAdminEvents to each registered UserAdminListener service through an asynchronous
 * EventDispatcher. broadcastEvent either calls broadcastEvent0 directly or, with security on, goes
 * through SecurityUtil, which calls back into dispatchPrivileged. broadcastEvent0 captures the
 * listener references, wraps them with the event in an EventData and queues it on a lazily created
 * dispatcher. notifyListeners takes such an EventData and calls roleChanged on each listener in
 * turn, so a failing listener does not stop the others.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminListener;

class ListenersManager implements PrivilegedDispatcher {
	final BundleContext bc;
	final Log log;
	
	ListenersManager(BundleContext activatorContext, Log logger) {
		bc = activatorContext;
		log = logger;
	}
	
	
	/**
	 * Returns null when no listener is registered or the lookup fails.
	 */
	ServiceReference[] getListeners() {
		try {
			return bc.getServiceReferences(UserAdminListener.class.getName(), null);
		} catch (InvalidSyntaxException e) {}
		
		return null;
	}

	
	
	
	
	/**
	 * Maps an event type to a name for the SEND_EVENT log line; any other value gives UKNOWN.
	 */
	private String getStringType(int type) {
		
		switch (type) {
		case UserAdminEvent.ROLE_CREATED :
			return "ROLE_CREATED"; 

		case UserAdminEvent.ROLE_CHANGED :
			return "ROLE_CHANGED";

		case UserAdminEvent.ROLE_REMOVED :
			return "ROLE_REMOVED";
			
		default :
			return "UKNOWN";
		}
	}
	
	
	
	
	/**
	 * With security on, a missing SecurityUtil drops the event and any exception from the
	 * privileged call is swallowed.
	 */
	void broadcastEvent(Role role, int type) {
		if (Activator.security) {
			SecurityUtil securityUtil = Activator.securityUtil;

			if (securityUtil == null) {
				return; 
			}

			try {
				securityUtil.doPrivileged(this, type, role);
			} catch (Exception e) {}
			return;
		}

		broadcastEvent0(role, type);
	}
	

	public Object dispatchPrivileged(int type, Object role, Object p2, Object p3, Object p4) throws Exception {
		broadcastEvent0((Role) role, type);
		return null;
	}
	
	void broadcastEvent0(final Role role, final int type) {
		
		// Events go out only while the UserAdmin service is registered, because each event carries
		// its ServiceReference; a reference lookup that throws IllegalStateException also drops
		// the event.
		ServiceRegistration reg = Activator.sr;
		if (reg == null) {
			return;
		}
		ServiceReference ref = null;
		try {
			ref = reg.getReference();
		} catch (IllegalStateException ise) {}
		if (ref == null) {
			return;
		}
			
		if (Activator.LOG_DEBUG) {
			log.debug(NLS.fmt(Messages.EVENT_BROADCAST, role.getName(), Integer.toString(type)), null); 
		}
			
		Activator.initReDispatcher();
		ServiceReference[] listeners = getListeners();
		if (listeners == null) {
			return;
		}
		
		/* create the event dispatcher if necessary */
		synchronized (this) {
			if (eventDispatcher == null) {
				eventDispatcher = EventDispatcher.createEventDispatcher((byte) 1, "User Admin event dispatcher", 10 , this, null);
			}

			/* broadcast the event to user Admin Listeners. */
			eventDispatcher.addEvent(new EventData(new UserAdminEvent(ref, type, role), listeners), false);
		}
	}
	
	
	/**
	 * Listeners are fetched at delivery time, so one gone since the broadcast yields null and is
	 * skipped; a Throwable from one listener is logged and the rest still receive the event.
	 */
	void notifyListeners(Object event) {
		EventData e = (EventData) event;
		
		UserAdminEvent uae = e.uae;
		ServiceReference[] theListeners = e.listeners;
		
			
		if (Activator.LOG_DEBUG) {
			log.debug(NLS.fmt(Messages.SEND_EVENT, uae.getRole(), getStringType(uae.getType())), null);
		}
		UserAdminListener curr;
		for (int i = 0; i < theListeners.length; i++) {
			// current names the listener being notified and is cleared once the loop ends.
			e.current = theListeners[i];
			curr = getUserAdminListenerPrivileged(theListeners[i]);
			if (curr != null) {
				
					try {
						curr.roleChanged(uae);
					} catch (Throwable t) {
						log.error(NLS.fmt(Messages.UNEXPECTED_ERROR_NOTIFY_LISTENER, curr), t);
					}
				
			}
		}
		
		e.current = null;
	}
	
	/**
	 * Pairs an event with the listener references captured when it was broadcast.
	 */
	class EventData {
		UserAdminEvent uae;
		ServiceReference[] listeners;
		ServiceReference current;
		public EventData(UserAdminEvent event, ServiceReference[] listenersData) {
			uae = event;
			listeners = listenersData;
		}
	}
	
	
	
	

	private EventDispatcher eventDispatcher;
	
	synchronized void setEventDispatcher(EventDispatcher eDisp) {
		eventDispatcher = eDisp;
	}

	
	/**
	 * Runs getService with this code's own privileges rather than the caller's; any exception
	 * becomes null.
	 */
	private UserAdminListener getUserAdminListenerPrivileged(final ServiceReference ref) {
		return (UserAdminListener) AccessController.doPrivileged(
				new PrivilegedAction() {
					public Object run() {
						try {
							return bc.getService(ref);
						} catch (Exception e) {
							return null;
						}
					}
				}
			);
	
	}

}
