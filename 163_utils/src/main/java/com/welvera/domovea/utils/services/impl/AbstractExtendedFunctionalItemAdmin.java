package com.welvera.domovea.utils.services.impl;

import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemAdmin;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

//**********************************************************************************************************************
/**
 * Abstract class for the extended functional item admin.
 *
 * @param <T>
 *                FunctionalItem to be handled
 * 
 *                @see ExtendedFunctionalItemAdmin<T>
 */
//**********************************************************************************************************************
public abstract class AbstractExtendedFunctionalItemAdmin<T extends FunctionalItem>
	extends AbstractExtendedFunctionalItemFactory<T> implements ExtendedFunctionalItemAdmin<T> {

	//*****************************************************************************************************************
	/**
	 * Create a new abstract functional item admin instance.
	 * 
	 * @param uid
	 *           UID of the functional item package
	 */
	//*****************************************************************************************************************
	protected AbstractExtendedFunctionalItemAdmin(final String uid) {
		super(uid);
	}

	//*****************************************************************************************************************
	/**
	 * Get all functional items contained by this functional item package
	 * 
	 * @return all functional items created by this factory
	 * 
	 * @see com.zalnoren.mbs.services.fim.FunctionalItemAdmin#getAllItems()
	 * @see com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemAdmin#checkFIPermission(java.lang.String,
	 *      java.lang.String)
	 */
	//*****************************************************************************************************************
	@Override
	@Deprecated
	public Set<T> getAllItems() {
		// The permission check runs before the lookup and is not inside the try, so a denial
		// propagates to the caller.
		checkFIPermission("GET_ITEMS", "EXEC");

		Set<T> result = new HashSet<T>();
		try {
			// A null filter selects every registered item of functionalItemClass(). On a syntax
			// error, or when the bundle context is no longer valid, the lookup is logged and the
			// empty set is returned.
			result = FIUtils.getItemsByFilter(null, functionalItemClass(), bundleContext);
		} catch (InvalidSyntaxException ex) {
			logger.error("An InvalidSyntaxException is thrown in getAllItems().", ex);
		} catch (IllegalStateException ex) {
			logger.error("An IllegalState Exception is thrown in getAllItems().", ex);
		}

		return result;
	}

	//*****************************************************************************************************************
	/**
	 * Get functional items contained by this functional item package according
	 * to the given UID
	 * 
	 * @param uid
	 *           functional item UID
	 *           
	 * @return functional item instance with UID equal to uid.
	 * 
	 * @see com.zalnoren.mbs.services.fim.FunctionalItemAdmin#getItemByUid(java.lang.String)
	 * @see com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemAdmin#checkFIPermission(java.lang.String,
	 *      java.lang.String)
	 */
	//*****************************************************************************************************************
	@Override
	@Deprecated
	public T getItemByUid(final String uid) {
		// Checked with the same permission pair as getAllItems.
		checkFIPermission("GET_ITEMS", "EXEC");

		T result = null;
		try {
			// Returns null both when no item has this UID and when the lookup fails.
			result = FIUtils.getItemByUid(uid, functionalItemClass(), bundleContext);
		} catch (InvalidSyntaxException ex) {
			logger.error("An InvalidSyntaxException is thrown in getItemByUid().", ex);
		} catch (IllegalStateException ex) {
			logger.error("An IllegalState Exception is thrown in getItemByUid().", ex);
		}

		return result;
	}

	//*****************************************************************************************************************
	/**
	 * Get functional items contained by this functional item package according
	 * to given filter
	 * 
	 * @param filter
	 *           the filter
	 * @return functional items with properties matching the specified filter.
	 */
	//*****************************************************************************************************************
	@Override
	@Deprecated
	public <I> Set<I> getItemsByFilter(final String filter, final Class<I> clazz, final BundleContext bc) {
		// Unlike the other lookups this one does no permission check. It queries whatever bundle
		// context the caller passes, not this admin's own, and returns an empty set on failure.
		Set<I> result = new HashSet<I>();
		try {
			result = FIUtils.getItemsByFilter(filter, clazz, bc);
		} catch (InvalidSyntaxException ex) {
			logger.error("An InvalidSyntaxException is thrown in getItemsByFilter().", ex);
		} catch (IllegalStateException ex) {
			logger.error("An IllegalState Exception is thrown in getItemsByFilter().", ex);
		}
		return result;
	}
}
//**********************************************************************************************************************
