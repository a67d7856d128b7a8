/*
 * Looks up OSGi services by class and an optional LDAP filter, and runs callbacks on them. The uid
 * and key/value helpers build an equality filter through LdapFilterUtils. The forEach and with
 * methods funnel into forEachServiceByFilter, which gets each referenced service, passes it to the
 * closure and ungets it. runServiceByFilter does the same but keeps a return value. The has and
 * count methods only look at references and never get a service. A null BundleContext makes every
 * lookup find nothing. Wrappers that build their own filter rethrow InvalidSyntaxException as
 * IllegalArgumentException.
 */
package com.hg.hagerpilot.system.application.utils;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class FIUtils {

	@CoverageIgnore(reason = "trivial")
	private FIUtils() {
	}

	/**
	 * A null or empty uid yields an empty filter string, which is passed to the framework
	 * unchanged.
	 */
	public static String getFilterEventTopicForUID(String uid) {
		return getFilterEventTopicForKeyValue("uid", uid);
	}

	private static String getFilterEventTopicForKeyValue(String key, String value) {
		return LdapFilterUtils.stringEqual(key, value);
	}

	/**
	 * Callback run on each service while it is held. Returning from run ends the use of that
	 * service.
	 */
	public static interface WithServiceClosure<T> {
		void run(T service);
	}

	/**
	 * Call T.class to run all available services on it through the closure, the
	 * runServiceClosure
	 */
	public static <T> int forEachServiceByClass(Class<T> clazz, BundleContext bundleContext,
			WithServiceClosure<T> withServiceClosure) {
		try {
			// A null filter asks OSGi for every service registered under the class.
			return forEachServiceByFilter(null, clazz, bundleContext, withServiceClosure);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException("Impossible to create a valid filter with class : " + clazz, e);
		}
	}

	/**
	 * Returns true only when exactly one matching service could be obtained. Zero matches, or two
	 * or more, give false, although the closure has already run on each of them.
	 */
	public static <T> boolean withServiceByUid(String uid, Class<T> clazz, BundleContext bundleContext,
			WithServiceClosure<T> withServiceClosure) {
		try {
			return forEachServiceByFilter(getFilterEventTopicForUID(uid), clazz, bundleContext, withServiceClosure) == 1;
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException("Impossible to create a valid filter with uid : " + uid, e);
		}
	}

	/**
	 * Call (&(key=value) T.class) to run all available services on it through the
	 * closure, the runServiceClosure
	 */
	public static <T> int forEachServiceByKeyValue(String key, String value, Class<T> clazz, BundleContext bundleContext,
			WithServiceClosure<T> withServiceClosure) {
		try {
			return forEachServiceByFilter(getFilterEventTopicForKeyValue(key, value), clazz, bundleContext,
					withServiceClosure);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(
					"Impossible to create a valid filter with key : [" + key + "] and value : [" + value + "]", e);
		}
	}

	/** Run the runServiceClosure */
	public static <T> int forEachServiceByFilter(String filter, Class<T> clazz, BundleContext bundleContext,
			WithServiceClosure<T> withServiceClosure)
			throws InvalidSyntaxException {
		// Counts the services actually obtained, not the references found. A reference whose
		// getService returns null is skipped and not counted.
		int serviceFoundCount = 0;

		Collection<ServiceReference<T>> serviceReferences = bundleContext != null
				? bundleContext.getServiceReferences(clazz, filter)
				: null;
		if (serviceReferences != null) {
			for (ServiceReference<T> serviceReference : serviceReferences) {
				// A null closure still counts each obtainable service, so this also works as a
				// count of live services.
				if (runServiceReference(serviceReference, bundleContext, withServiceClosure)) {
					serviceFoundCount++;
				}
			}
		}
		return serviceFoundCount;
	}

	private static <T> boolean runServiceReference(ServiceReference<T> serviceReference, BundleContext bundleContext,
			WithServiceClosure<T> withServiceClosure) {
		T service = bundleContext.getService(serviceReference);
		boolean serviceIsValid = service != null;
		if (serviceIsValid) {
			try {
				if (withServiceClosure != null) {
					withServiceClosure.run(service);
				}
			} finally {
				// The finally block releases the service even if the closure throws, keeping each
				// getService balanced by one ungetService.
				bundleContext.ungetService(serviceReference);
			}
		}
		return serviceIsValid;
	}

	public static interface WithServiceClosureReturn<T, V> {
		V run(T service);
	}

	public static <T, V> V runServiceByFilter(String filter, Class<T> clazz, BundleContext bundleContext,
			WithServiceClosureReturn<T, V> withServiceClosureReturn)
			throws InvalidSyntaxException {
		// Stays null when there is no context, no closure, no match or no obtainable service.
		V result = null;
		Collection<ServiceReference<T>> serviceReferences = bundleContext != null
				? bundleContext.getServiceReferences(clazz, filter)
				: null;
		if (withServiceClosureReturn != null && serviceReferences != null) {
			for (ServiceReference<T> serviceReference : serviceReferences) {
				// Each reference overwrites the result, so with several matches the last one wins,
				// even when it returns null or its service cannot be obtained.
				result = runServiceReferenceWithReturn(serviceReference, bundleContext, withServiceClosureReturn);
			}
		}
		return result;
	}

	private static <T, V> V runServiceReferenceWithReturn(ServiceReference<T> serviceReference,
			BundleContext bundleContext, WithServiceClosureReturn<T, V> withServiceClosureReturn) {
		// Gets the service, and when one is available runs the closure and then ungets the service
		// in finally. The closure's value is returned, or null when no service was available.
		T service = bundleContext.getService(serviceReference);
		V result = null;
		if (service != null) {
			try {
				result = withServiceClosureReturn.run(service);
			} finally {
				bundleContext.ungetService(serviceReference);
			}
		}
		return result;
	}

	/**
	 * Tells if an item with uid exists and provides the T.class service
	 */
	public static <T> boolean hasItemByUid(String uid, Class<T> clazz, BundleContext bundleContext) {
		try {
			return hasItemByFilter(getFilterEventTopicForUID(uid), clazz, bundleContext);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException("Impossible to create a valid filter with uid : " + uid, e);
		}
	}

	/**
	 * Tells if an item with an attribute key matching value and provides the
	 * T.class service exists
	 */
	public static <T> boolean hasItemByKeyValue(String key, String value, Class<T> clazz, BundleContext bundleContext) {
		try {
			return hasItemByFilter(getFilterEventTopicForKeyValue(key, value), clazz, bundleContext);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(
					"Impossible to create a valid filter with key : [" + key + "] and value : [" + value + "]", e);
		}
	}

	/**
	 * Tells if an item with provided filter properties and provides the T.class
	 * service exists
	 */
	public static <T> boolean hasItemByFilter(String filter, Class<T> clazz, BundleContext bundleContext)
			throws InvalidSyntaxException {
		Collection<ServiceReference<T>> serviceReferences = bundleContext != null
				? bundleContext.getServiceReferences(clazz, filter)
				: null;
		// A null collection and an empty one both mean no matching item.
		return (serviceReferences != null) && !serviceReferences.isEmpty();
	}

	public static <T> int countItemsByFilter(String filter, Class<T> clazz, BundleContext bundleContext)
			throws InvalidSyntaxException {
		Collection<ServiceReference<T>> serviceReferences = bundleContext != null
				? bundleContext.getServiceReferences(clazz, filter)
				: null;
		// Counts references only and gets no services, so it can be higher than the count from
		// forEachServiceByFilter.
		return serviceReferences == null ? 0 : serviceReferences.size();
	}
}
