package com.zalnoren.util.osgievents;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventConstants;

/**
 * Fills event properties from a bundle, a service reference or an exception, with the property
 * names that the OSGi Event Admin specification gives for framework events mapped to events.
 * Null sources add nothing.
 */
public final class OSGiBundlePropertiesHelper {

	private OSGiBundlePropertiesHelper() {
	}

	/**
	 * Adds "bundle", "bundle.id", "bundle.symbolicName" (when the bundle has one) and
	 * "bundle.version".
	 */
	public static void fillProperties(Dictionary props, Bundle bundle) {
		// Null values are never put, since a Dictionary such as Hashtable rejects them.
		if (bundle == null) {
			return;
		}
		props.put(EventConstants.BUNDLE, bundle);
		// The bundle id is boxed as a Long, the type this event property uses.
		props.put(EventConstants.BUNDLE_ID, Long.valueOf(bundle.getBundleId()));
		String symbolicName = bundle.getSymbolicName();
		if (symbolicName != null) {
			props.put(EventConstants.BUNDLE_SYMBOLICNAME, symbolicName);
		}
		props.put(EventConstants.BUNDLE_VERSION, bundle.getVersion());
	}

	/**
	 * Adds "service", "service.id", "service.objectClass" and, when set, "service.pid".
	 */
	public static void fillProperties(Dictionary props, ServiceReference ref) {
		if (ref == null) {
			return;
		}
		props.put(EventConstants.SERVICE, ref);
		// Each property is read from the reference, and an absent property is skipped rather than
		// put as null.
		Object id = ref.getProperty(Constants.SERVICE_ID);
		if (id != null) {
			props.put(EventConstants.SERVICE_ID, id);
		}
		Object objectClass = ref.getProperty(Constants.OBJECTCLASS);
		if (objectClass != null) {
			props.put(EventConstants.SERVICE_OBJECTCLASS, objectClass);
		}
		Object pid = ref.getProperty(Constants.SERVICE_PID);
		if (pid != null) {
			props.put(EventConstants.SERVICE_PID, pid);
		}
	}

	/**
	 * Adds "exception", "exception.class" and, when the exception has one, "exception.message".
	 */
	public static void fillProperties(Dictionary props, Throwable t) {
		if (t == null) {
			return;
		}
		props.put(EventConstants.EXCEPTION, t);
		// The class name is stored as a String, next to the exception object itself.
		props.put(EventConstants.EXCEPTION_CLASS, t.getClass().getName());
		String message = t.getMessage();
		if (message != null) {
			props.put(EventConstants.EXCEPTION_MESSAGE, message);
		}
	}
}
