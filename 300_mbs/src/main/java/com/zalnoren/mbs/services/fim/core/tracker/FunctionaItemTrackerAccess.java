/*
 * Static helpers that forward functional-item lookups and access checks to the tracker held by the
 * bundle's Activator. They read the tracker from the Activator at call time and keep no state of
 * their own. When no tracker is available, the lookup methods return null instead of throwing.
 * checkFIServiceAccess returns true when the SecurityManager argument is null and returns false
 * when there is no tracker.
 */
package com.zalnoren.mbs.services.fim.core.tracker;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemsTracker;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.security.AccessControlContext;
import java.util.Collection;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Helper class for accessing {@link FunctionalItemsTracker} methods.
 * 
 */
public final class FunctionaItemTrackerAccess {
	
	/**
	 * The private constructor prevents instances, so the class is used only through its static
	 * methods.
	 */
	private FunctionaItemTrackerAccess() {
	}
	
	/**
	 * @see com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemsTracker#getFunctionalItem(java.lang.String)
	 */
	public static FunctionalItem getFunctionalItem(String uid) {
		// The tracker is fetched on each call instead of being cached, so each call uses whatever
		// the Activator returns at that moment.
		FunctionalItemsTracker tracker = Activator.getFunctionalItemsTracker();
		return (tracker != null) ? tracker.getFunctionalItem(uid) : null;
	}

	/**
	 * @see com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemsTracker#getFunctionalItems(String)
	 */
	public static Collection<FunctionalItem> getFunctionalItems(String filter) throws InvalidSyntaxException {
		FunctionalItemsTracker tracker = Activator.getFunctionalItemsTracker();
		// With no tracker, the filter is never parsed, so a malformed filter yields null here
		// rather than an InvalidSyntaxException.
		return (tracker != null) ? tracker.getFunctionalItems(filter) : null;
	}

	/**
	 * @see com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemsTracker#getFIServiceReference(java.lang.String)
	 */
	public static ServiceReference<?> getFIServiceReference(String uid) {
		FunctionalItemsTracker tracker = Activator.getFunctionalItemsTracker();
		// As with the other lookups, a missing tracker gives null, not an exception.
		return (tracker != null) ? tracker.getFIServiceReference(uid) : null;
	}
	
	/**
	 * @see com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemsTracker#getFIServiceProperties(java.lang.String)
	 */
	public static Map<String, Object> getFIServiceProperties(String uid) {
		FunctionalItemsTracker tracker = Activator.getFunctionalItemsTracker();
		return (tracker != null) ? tracker.getFIServiceProperties(uid) : null;
	}
	
	/**
	 * @see com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemsTracker#getAllFIServiceProperties()
	 */
	public static Collection<Map<String, Object>> getAllFIServiceProperties() {
		FunctionalItemsTracker tracker = Activator.getFunctionalItemsTracker();
		// Callers get null rather than an empty collection when no tracker exists, so they must
		// check before iterating.
		return (tracker != null) ? tracker.getAllFIServiceProperties() : null;
	}
	
	/**
	 * @see com.zalnoren.mbs.impl.services.fim.core.tracker.FunctionalItemsTracker#checkFIServiceAccess(java.lang.String, java.lang.SecurityManager,
	 *      java.security.AccessControlContext, boolean, boolean)
	 */
	public static boolean checkFIServiceAccess(String uid, SecurityManager sm, AccessControlContext accControlContext, boolean throwException, boolean skipServicePermissionCheck) {
		// With no security manager there is nothing to enforce, so access is granted without
		// consulting the tracker, and this works even when no tracker exists.
		if (sm == null) {
			return true;
		}
		
		FunctionalItemsTracker tracker = Activator.getFunctionalItemsTracker();
		// With a security manager but no tracker, access is denied by returning false, and no
		// exception is thrown even if throwException is true.
		return (tracker != null) ? tracker.checkFIServiceAccess(uid, sm, accControlContext, throwException, skipServicePermissionCheck) : false;
	}
}
