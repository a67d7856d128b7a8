package com.welvera.domovea.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import com.welvera.domovea.utils.services.FunctionalItemWithName;

/**
 * Looks up functional items (OSGi services) by class, UID, property or LDAP filter and runs callbacks on them.
 * A null BundleContext gives an empty result.
 */
public final class FIUtils {

	private FIUtils() {
	}

	/** A callback run on a found service. */
	public static interface WithServiceClosure<T> {
		void run(T service);
	}

	/** A callback run on a found service that gives back a value. */
	public static interface WithServiceClosureReturn<T, V> {
		V run(T service);
	}

	/** @return the filter (uid=...) */
	public static String getFilterEventTopicForUID(String uid) {
		return LdapFilterUtils.stringEqual("uid", uid);
	}

	private static <T> Collection<ServiceReference<T>> references(String filter, Class<T> clazz,
			BundleContext bundleContext) throws InvalidSyntaxException {
		// A null context gives null, not an empty collection; every caller tests for null, so a
		// missing context reads as "no match". With a null filter, every service registered under
		// the class matches.
		return bundleContext != null ? bundleContext.getServiceReferences(clazz, filter) : null;
	}

	/** Runs the closure on every service of the class; returns how many ran it. */
	public static <T> int forEachServiceByClass(Class<T> clazz, BundleContext bundleContext,
			WithServiceClosure<T> withServiceClosure) {
		try {
			// The null filter selects every service of the class.
			return forEachServiceByFilter(null, clazz, bundleContext, withServiceClosure);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException("Impossible to create a valid filter with class : " + clazz, e);
		}
	}

	/** Runs the closure on the services of the class; true when at least one ran it. */
	public static <T> boolean withServiceByClass(Class<T> clazz, BundleContext bundleContext,
			WithServiceClosure<T> withServiceClosure) {
		return forEachServiceByClass(clazz, bundleContext, withServiceClosure) > 0;
	}

	/** Runs the closure on the item with the UID; true when exactly one service ran it. */
	public static <T> boolean withServiceByUid(String uid, Class<T> clazz, BundleContext bundleContext,
			WithServiceClosure<T> withServiceClosure) {
		try {
			// Exactly one is required: when two services share the UID, the closure still runs on
			// both but the result is false.
			return forEachServiceByFilter(getFilterEventTopicForUID(uid), clazz, bundleContext,
					withServiceClosure) == 1;
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException("Impossible to create a valid filter with uid : " + uid, e);
		}
	}

	/** Runs the closure on the services matching the filter; true when at least one ran it. */
	public static <T> boolean withServiceByFilter(String filter, Class<T> clazz, BundleContext bundleContext,
			WithServiceClosure<T> withServiceClosure) {
		try {
			return forEachServiceByFilter(filter, clazz, bundleContext, withServiceClosure) > 0;
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException("Impossible to create a valid filter : " + filter, e);
		}
	}

	/** Runs the closure on every service whose property key equals value; returns how many ran it. */
	public static <T> int forEachServiceByKeyValue(String key, String value, Class<T> clazz,
			BundleContext bundleContext, WithServiceClosure<T> withServiceClosure) {
		try {
			return forEachServiceByFilter(LdapFilterUtils.stringEqual(key, value), clazz, bundleContext,
					withServiceClosure);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(
					"Impossible to create a valid filter with key : [" + key + "] and value : [" + value + "]", e);
		}
	}

	/** Runs the closure on every service matching the filter; returns how many ran it. */
	public static <T> int forEachServiceByFilter(String filter, Class<T> clazz, BundleContext bundleContext,
			WithServiceClosure<T> withServiceClosure) throws InvalidSyntaxException {
		int count = 0;
		// Only references whose service could be got are counted. A null closure still counts them
		// without running anything.
		Collection<ServiceReference<T>> refs = references(filter, clazz, bundleContext);
		if (refs != null) {
			for (ServiceReference<T> ref : refs) {
				T service = bundleContext.getService(ref);
				if (service != null) {
					try {
						if (withServiceClosure != null) {
							// An exception from the closure propagates and ends the loop; the
							// services already handled are not reported.
							withServiceClosure.run(service);
						}
					} finally {
						// Released in finally so that the use taken by getService is given back
						// even when the closure throws.
						bundleContext.ungetService(ref);
					}
					// Reached only when the closure returned normally.
					count++;
				}
			}
		}
		return count;
	}

	/** Runs the closure on the services matching the filter and returns the last result (null if none). */
	public static <T, V> V runServiceByFilter(String filter, Class<T> clazz, BundleContext bundleContext,
			WithServiceClosureReturn<T, V> withServiceClosureReturn) throws InvalidSyntaxException {
		// Each run overwrites the result, so with several matches only the value from the last
		// service in reference order is returned. A null closure gives null without getting any
		// service.
		V result = null;
		Collection<ServiceReference<T>> refs = references(filter, clazz, bundleContext);
		if (withServiceClosureReturn != null && refs != null) {
			for (ServiceReference<T> ref : refs) {
				T service = bundleContext.getService(ref);
				if (service != null) {
					try {
						result = withServiceClosureReturn.run(service);
					} finally {
						bundleContext.ungetService(ref);
					}
				}
			}
		}
		return result;
	}

	/** @return the services matching the filter (empty when none) */
	public static <T> Set<T> getItemsByFilter(String filter, Class<T> clazz, BundleContext bundleContext)
			throws InvalidSyntaxException {
		// LinkedHashSet keeps the framework's reference order and keeps one copy of a service
		// object returned twice.
		Set<T> result = new LinkedHashSet<T>();
		Collection<ServiceReference<T>> refs = references(filter, clazz, bundleContext);
		if (refs != null) {
			for (ServiceReference<T> ref : refs) {
				T service = bundleContext.getService(ref);
				if (service != null) {
					result.add(service);
					// The reference is released right away; the set keeps only the service
					// objects.
					bundleContext.ungetService(ref);
				}
			}
		}
		return result;
	}

	/** @return one service matching the filter, or null */
	private static <T> T getItemByFilter(String filter, Class<T> clazz, BundleContext bundleContext)
			throws InvalidSyntaxException {
		Set<T> items = getItemsByFilter(filter, clazz, bundleContext);
		// "One" is the first in the framework's reference order.
		return items.isEmpty() ? null : items.iterator().next();
	}

	/** @return the item with the UID, or null */
	public static <T> T getItemByUid(String uid, Class<T> clazz, BundleContext bundleContext)
			throws InvalidSyntaxException {
		return getItemByFilter(getFilterEventTopicForUID(uid), clazz, bundleContext);
	}

	/** @return an item whose property key equals value, or null */
	public static <T> T getItemByKeyValue(String key, String value, Class<T> clazz, BundleContext bundleContext)
			throws InvalidSyntaxException {
		return getItemByFilter(LdapFilterUtils.stringEqual(key, value), clazz, bundleContext);
	}

	/** @return the service property key of the item with the UID (any class), or null */
	public static Object getAttribute(String uid, String key, BundleContext bundleContext) {
		try {
			// The String variant with a null class matches services of any class. It gives null,
			// not an empty array, when nothing matches, hence the two checks below.
			ServiceReference<?>[] refs = bundleContext == null ? null
					: bundleContext.getServiceReferences((String) null, getFilterEventTopicForUID(uid));
			// When several items share the UID, the property comes from the first reference.
			return refs == null || refs.length == 0 ? null : refs[0].getProperty(key);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException("Impossible to create a valid filter with uid : " + uid, e);
		}
	}

	/** Tells whether an item with the UID provides the class. */
	public static <T> boolean hasItemByUid(String uid, Class<T> clazz, BundleContext bundleContext) {
		try {
			return hasItemByFilter(getFilterEventTopicForUID(uid), clazz, bundleContext);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException("Impossible to create a valid filter with uid : " + uid, e);
		}
	}

	/** Tells whether an item whose property key equals value provides the class. */
	public static <T> boolean hasItemByKeyValue(String key, String value, Class<T> clazz,
			BundleContext bundleContext) {
		try {
			return hasItemByFilter(LdapFilterUtils.stringEqual(key, value), clazz, bundleContext);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(
					"Impossible to create a valid filter with key : [" + key + "] and value : [" + value + "]", e);
		}
	}

	/** Tells whether an item matching the filter provides the class. */
	public static <T> boolean hasItemByFilter(String filter, Class<T> clazz, BundleContext bundleContext)
			throws InvalidSyntaxException {
		return countItemsByFilter(filter, clazz, bundleContext) > 0;
	}

	/** @return how many items matching the filter provide the class */
	public static <T> int countItemsByFilter(String filter, Class<T> clazz, BundleContext bundleContext)
			throws InvalidSyntaxException {
		Collection<ServiceReference<T>> refs = references(filter, clazz, bundleContext);
		// Only references are counted and no service is got, so a reference whose service cannot
		// be got still counts here, unlike in forEachServiceByFilter.
		return refs == null ? 0 : refs.size();
	}

	/**
	 * @return the item's name followed by " (n)", with the smallest n from 1 that no item of the class has as
	 *         itemName yet
	 */
	public static <T> String getItemNameForDuplication(FunctionalItemWithName item, Class<T> clazz,
			BundleContext bundleContext) {
		String name;
		int n = 1;
		try {
			// Backslash, parentheses and asterisk are special in an OSGi filter. They are escaped
			// so that the " (n)" suffix, or such characters in the item name, stay literal in the
			// lookup.
			do {
				// n++ yields 1 first, so the tries run "Lamp (1)", "Lamp (2)", ... and stop at the
				// first name that no item of the class has.
				name = item.getItemName() + " (" + n++ + ")";
			} while (hasItemByFilter("(itemName=" + name.replaceAll("([\\\\()*])", "\\\\$1") + ")", clazz,
					bundleContext));
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		return name;
	}
}
