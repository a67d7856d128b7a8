/*
 * Forwards UserAdmin role events to the OSGi Event Admin. As bundle activator, start registers
 * this object as a UserAdminListener and opens a tracker for EventAdmin, and stop closes both and
 * clears the context. For each event, roleChanged maps the event type to a topic, asks
 * hasServiceReferences whether some permitted EventHandler subscribes to that topic through
 * matchTopic, and only then builds the properties and posts the event. The fields bc and
 * eventAdminTracker are shared with these callbacks, and stop nulls them so later callbacks find
 * nothing to post to.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.event.TopicPermission;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminListener;
import org.osgi.util.tracker.ServiceTracker;

public class UserAdminReDispatcher
implements BundleActivator, UserAdminListener
{

	/**
	 * Keys of the properties put on a posted Event; roleChanged fills the SERVICE group and EVENT
	 * together with the role keys below.
	 */
	static final String BUNDLE = "bundle", //$NON-NLS-1$
			BUNDLE_ID = "bundle.id", //$NON-NLS-1$
			BUNDLE_SYMBOLICNAME = "bundle.symbolicName", //$NON-NLS-1$
			EVENT = "event", //$NON-NLS-1$
			EXCEPTION = "exception", //$NON-NLS-1$
			EXCEPTION_CLASS = "exception.class", //$NON-NLS-1$
			EXCEPTION_MESSAGE = "exception.message", //$NON-NLS-1$

	SERVICE = "service", //$NON-NLS-1$
			SERVICE_ID = "service.id", //$NON-NLS-1$
			SERVICE_OBJECTCLASS = "service.objectClass", //$NON-NLS-1$
			SERVICE_PID = "service.pid"; //$NON-NLS-1$

	static final char TOPIC_SEPARATOR = '/';
	
	
	/**
	 * Topics are built as this header plus "/" plus a suffix, e.g.
	 * org/osgi/service/useradmin/UserAdmin/ROLE_CREATED.
	 */
	final static String UA_HEADER = "org/osgi/service/useradmin/UserAdmin";
	final static String UA_ROLE_CREATED = "ROLE_CREATED";
	final static String UA_ROLE_CHANGED = "ROLE_CHANGED";
	final static String UA_ROLE_REMOVED = "ROLE_REMOVED";
	
	final static String UA_ROLE = "role";
	final static String UA_ROLE_NAME = "role.name";
	final static String UA_ROLE_TYPE = "role.type";
	
	BundleContext bc;
	ServiceRegistration uaReg;
	Log log;
	ServiceTracker eventAdminTracker;
	
	public void start(
			BundleContext bc)
	{
		this.bc = bc;
		log = new Log(bc);
		log.setDebug(PropertyUtils.getBoolean(Activator.bc, "mbs.useradmin.redispatcher.debug")); //$NON-NLS-1$
		log.setPrintOnConsole(PropertyUtils.getBoolean(Activator.bc, "mbs.useradmin.redispatcher.console")); //$NON-NLS-1$		
		// The listener is registered before the tracker opens, so an early roleChanged can see a
		// null tracker and must return without posting.
		uaReg = bc.registerService(UserAdminListener.class.getName(), this, null);
		eventAdminTracker = new ServiceTracker(bc, EventAdmin.class.getName(), null);
		eventAdminTracker.open();
	}
	

	public void stop(
			BundleContext bc)
	{
	    // Nulling the field lets roleChanged, which reads it once into a local, skip posting after
	    // stop.
	    if (eventAdminTracker != null){
	        eventAdminTracker.close();
	        eventAdminTracker = null;
	    }
		
		if (uaReg != null){
			uaReg.unregister();
			uaReg = null;
		}
		
		log.close();
		this.bc = null;
	}
	
	void addBundleProps(
			Hashtable props,
			Bundle bundle)
	{
		props.put(BUNDLE, bundle);
		props.put(BUNDLE_ID, new Long(bundle.getBundleId()));
		String symbolicName = bundle.getSymbolicName();
		if (symbolicName != null)
		{
			props.put(BUNDLE_SYMBOLICNAME, symbolicName);
		}
	}
	
	void addExceptionProps(
			Hashtable props,
			Throwable t)
	{
		props.put(EXCEPTION, t);
		props.put(EXCEPTION_CLASS, t.getClass().getName());
		String message = t.getMessage();
		if (message != null)
		{
			props.put(EXCEPTION_MESSAGE, t.getMessage());
		}
	}
	
	void addServiceProps(
			Map props,
			ServiceReference ref)
	{
		props.put(SERVICE, ref);
		props.put(SERVICE_ID, ref.getProperty(Constants.SERVICE_ID));
		Object tmp = ref.getProperty(Constants.SERVICE_PID);
		// The PID is copied only when it is a String and objectClass only when it is a String[];
		// other values are left out rather than failing.
		if (tmp != null && tmp instanceof String)
		{
			props.put(SERVICE_PID, tmp);
		}
		tmp = ref.getProperty(Constants.OBJECTCLASS);
		if (tmp != null && tmp instanceof String[])
		{
			props.put(SERVICE_OBJECTCLASS, tmp);
		}
	}

	public void roleChanged(UserAdminEvent event) {
		// The resource context moves to this object for the dispatch; the finally block moves it
		// back to the bundle even after an early return or an exception.
		if (Activator.resManager != null)
		{
			Activator.resManager.switchToObjectContext(this);
		}
		try
		{
			ServiceTracker st = eventAdminTracker;
			// The tracker is read into a local once, so a concurrent stop that nulls the field
			// cannot cause a NullPointerException between the check and the getService call.
			final EventAdmin eventAdmin = st == null ? null : (EventAdmin)st.getService();
			if (eventAdmin == null)
			{
				return;
			}
			ServiceReference ref = event.getServiceReference();
			if (ref == null)
			{
				throw new RuntimeException("ServiceReference is null");
			}
			Role role = event.getRole();
			if (role == null)
			{
				throw new RuntimeException("Event Role is null");
			}
			String topicSuffix = null;
			switch (event.getType())
			{
			case UserAdminEvent.ROLE_CREATED:
				topicSuffix = UA_ROLE_CREATED;
				break;
			case UserAdminEvent.ROLE_CHANGED:
				topicSuffix = UA_ROLE_CHANGED;
				break;
			case UserAdminEvent.ROLE_REMOVED:
				topicSuffix = UA_ROLE_REMOVED;
				break;
			// Event types other than the three role types are dropped without posting.
			default:
				return;
			}
			String topic = UA_HEADER+"/"+topicSuffix;
			// Properties are built only when at least one handler could receive this topic.
			if (hasServiceReferences(topic)){
				EventProperties props = new EventProperties(11, 1.0f);
				addServiceProps(props, ref);
				props.put(UA_ROLE, role);
				props.put(UA_ROLE_NAME, role.getName());
				props.put(UA_ROLE_TYPE, new Integer(role.getType()));
				props.put(EVENT, event);
				final Event eaEvent = new Event(topic, (Map) props);
				// The post runs inside doPrivileged, so permission checks stop at this bundle's
				// frame and callers further up the stack are not checked.
				AccessController.doPrivileged(new PrivilegedAction()
				{
					public Object run()
					{
						eventAdmin.postEvent(eaEvent);
						return null;
					}
				});
				if (Activator.LOG_DEBUG)
				{
					log.debug(NLS.fmt("[UserAdmin Core] UserAdminEvent redispatched: {0}", //$NON-NLS-1$
							event.toString()), null);
				}
			}
			else {
				if (Activator.LOG_DEBUG)
				{
					log.debug(NLS.fmt("[UserAdmin Core] No ServiceReference for UserAdmin events! event: {0}", //$NON-NLS-1$
							event.toString()), null);
				}
				return;
			}
		}
		finally
		{
			if (Activator.resManager != null)
			{
				Activator.resManager.switchToBundleContext(Activator.bundle);
			}
		}
	}

	/**
	 * A handler counts only if its bundle is present and not UNINSTALLED, holds SUBSCRIBE
	 * permission for the topic, and has an event.topics value, a String or a String[], that
	 * matches the topic.
	 */
	protected boolean hasServiceReferences(String topic) {
		BundleContext l_bc = bc; 
		if (l_bc == null) {
			return false;
		}
		ServiceReference[] sr = null;
		try {
			sr = l_bc.getServiceReferences(EventHandler.class.getName(), null);
		} catch (InvalidSyntaxException e) {
			// The filter is null, so this branch treats a syntax error as "no handlers".
			return false;
		}
		if (sr != null && sr.length > 0) {
			TopicPermission perm = new TopicPermission(topic,
					TopicPermission.SUBSCRIBE);
			for (int i = 0; i < sr.length; i++) 
			{
				
				try
				{
					ServiceReference sRef = sr[i];
					Bundle bundle = sRef.getBundle();
					if (bundle != null && bundle.getState() != Bundle.UNINSTALLED && 
							bundle.hasPermission(perm)) {
						Object reftopic = sRef
								.getProperty(EventConstants.EVENT_TOPIC);
						if ((reftopic instanceof String)
								&& matchTopic((String) reftopic,
										topic)) {
							return true;
						}						if (reftopic instanceof String[]) {
							String[] topics = (String[]) reftopic;
							for (int j = 0; j < topics.length; j++) {
								if (matchTopic(topics[j], topic)) {
									return true;
								}
							}
						}
					}
				}
				catch (Throwable t)
				{
					// A failure on one handler is logged and the loop goes on to the next
					// reference.
					log.error("Error while checking bundle permissions", t);
				}
			}
		}
		return false;
	}

	protected static boolean matchTopic(String pattern, String topic) {
		if (!"*".equals(pattern) &&
				!pattern.equals(topic)) {
			// This check keeps each topic.charAt(index) in the loop in bounds, because index stays
			// below the pattern length and so below the topic length.
			if (pattern.length() > topic.length()) {
				return false;
			}
			int index = pattern.indexOf(TOPIC_SEPARATOR);
			// A pattern with no separator, or with one only at its first or last position, cannot
			// be a wildcard prefix.
			if (index == -1 ||
					index == 0 ||
					index == ( pattern.length()- 1)) {
				return false;
			}
			for (index = 0; index < pattern.length(); index++) {
				if (pattern.charAt(index) == '*') {
					if (pattern.charAt(index - 1) != TOPIC_SEPARATOR) {
						return false;
					}
					if (index != ( pattern.length() - 1)) {
						return false;
					}
					return true;
				}
				if (pattern.charAt(index) != topic.charAt(index)) {
					return false;
				}
			}
			// A pattern without '*' that reaches this point is a prefix of the topic; it matches
			// only if it covers the whole topic.
			if (index != topic.length()) {
				return false;
			}
			if (pattern.charAt(index - 1) == TOPIC_SEPARATOR) {
				return false;
			}
			return true;
		}
		return true;
	}
}
