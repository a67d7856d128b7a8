package com.hg.osgi.fwk.utils.services;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;

/**
 * Helpers for services of the declarative services runtime.
 */
public final class ServiceUtils {

	private ServiceUtils() {
	}

	/**
	 * Creates a new component from a component factory and gives its instance.
	 *
	 * @param factory the component factory
	 * @param properties the properties of the new component (keys are used as text); may be null
	 * @return the new component instance
	 */
	public static Object getNewInstanceFromComponentFactory(final ComponentFactory factory,
			final Dictionary<?, ?> properties) {
		Hashtable<String, Object> componentProperties = null;
		if (properties != null) {
			componentProperties = new Hashtable<String, Object>();
			for (final Enumeration<?> keys = properties.keys(); keys.hasMoreElements();) {
				final Object key = keys.nextElement();
				// Keys of any type become text, so keys 1 and "1" collide and the later one wins.
				componentProperties.put(String.valueOf(key), properties.get(key));
			}
		}
		// A null properties argument is passed on as null, not as an empty table.
		return factory.newInstance(componentProperties).getInstance();
	}

	/**
	 * @param bc the bundle context to get the service with
	 * @param reference the service reference; may be null
	 * @return the service, or null when the reference is null or the service is gone
	 */
	public static Object getService(final BundleContext bc, final ServiceReference<?> reference) {
		// The bundle context is not checked; only the reference may be null.
		return reference == null ? null : bc.getService(reference);
	}
}
