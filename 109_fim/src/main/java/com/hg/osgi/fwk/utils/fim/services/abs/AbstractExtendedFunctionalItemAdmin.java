/*
 * Collects the UIDs of the items registered in the OSGi service registry under the item class,
 * after a permission check. It fetches each matching service, reads its UID and releases it
 * straight away, so the result is a snapshot and holds no service references.
 */
package com.hg.osgi.fwk.utils.fim.services.abs;

import com.hg.osgi.fwk.utils.fim.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.services.ExtendedFunctionalItemManager;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * abstract Adminitrator to manage functionalItem.
 * 
 * @param <T>
 */
public abstract class AbstractExtendedFunctionalItemAdmin<T extends FunctionalItem>
		extends AbstractExtendedFunctionalItemFactory<T>
		implements ExtendedFunctionalItemFactory<T>, ExtendedFunctionalItemManager<T> {

	/**
	 * Create an AbstractExtendedFunctionalItemAdmin.
	 * 
	 * @param uid
	 *            pool UID.
	 */
	protected AbstractExtendedFunctionalItemAdmin(final String uid) {
		super(uid);
	}

	@Override
	public Set<String> getAllItems() {
		checkFIPermission("GET_ITEMS", "EXEC");
		final Set<String> result = new HashSet<String>();
		try {
			// With no bundle context, or with no matching services, the references stay null and
			// an empty set is returned; the null filter matches every service of that class.
			final Collection<ServiceReference<T>> serviceReferences = (bundleContext != null)
					? bundleContext.getServiceReferences(functionalItemClass(), null)
					: null;
			if (serviceReferences == null) {
				return result;
			}
			for (ServiceReference<T> sr : serviceReferences) {
				final T dm = bundleContext.getService(sr);
				if (dm != null) {
					result.add(dm.getUID());
				}
				// Each getService is paired with an ungetService so the registry's usage count for
				// this bundle returns to its earlier value.
				bundleContext.ungetService(sr);
			}
		} catch (InvalidSyntaxException ex) {
			// Errors are logged, not rethrown, so callers get whatever UIDs were gathered before
			// the failure.
			logger.error("An InvalidSyntaxException is thrown in getAllItems().", ex);
		} catch (IllegalStateException ex) {
			logger.error("An IllegalState Exception is thrown in getAllItems().", ex);
		}
		return result;
	}
}
