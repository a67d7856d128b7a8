/*
 * Looks up functional items through FIUtils with the component's bundle context, and turns lookup
 * failures into logged errors instead of thrown exceptions. getAllItems and getItemByUid both
 * limit the lookup to the class a subclass returns from functionalItemClass. getItemsByFilter lets
 * the caller choose the filter, the class and the context. On InvalidSyntaxException or
 * IllegalStateException, set lookups return an empty set and the single lookup returns null.
 */
package com.welvera.domovea.utils.services.impl;

import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemManager;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

public abstract class AbstractExtendedFunctionalItemManager<T extends FunctionalItem> 
	extends AbstractIndependentFunctionalItem
	implements ExtendedFunctionalItemManager<T> {
	
	protected AbstractExtendedFunctionalItemManager(String uid) {
		super(uid);
	}

	/**
	 * @return all the functional items of the managed class
	 */
	@Override
	public Set<T> getAllItems() {
		Set<T> result = new HashSet<>();

		try {
			// A null filter asks for every item of the managed class; if either exception is
			// caught, the empty set built above is returned.
			result = FIUtils.getItemsByFilter(null, functionalItemClass(), bundleContext);
		} catch (InvalidSyntaxException ex) {
			logger.error("An InvalidSyntaxException is thrown in getAllItems().", ex);
		} catch (IllegalStateException ex) {
			logger.error("An IllegalState Exception is thrown in getAllItems().", ex);
		}
		return result;
	}

	/**
	 * @param uid
	 *            the UID of the functional item
	 * @return the functional item with the specified UID
	 * 
	 */
	public T getItemByUid(String uid) {
		// Stays null if either lookup exception is caught, so callers must handle a null result.
		T result = null;
		try {
			result = FIUtils.getItemByUid(uid, functionalItemClass(), bundleContext);
		} catch (InvalidSyntaxException ex) {
			logger.error("An InvalidSyntaxException is thrown in getItemByUid().", ex);
		} catch (IllegalStateException ex) {
			logger.error("An IllegalState Exception is thrown in getItemByUid().", ex);
		}
		return result;
	}
		
	/**
	 * @param filter the filter to apply
	 * @return all the functional item corresponding to the filter
	 * 
	 */
	public <I> Set<I> getItemsByFilter(String filter, Class<I> clazz, BundleContext bc) {
		Set<I> result = new HashSet<>();

		try {
			result = FIUtils.getItemsByFilter(filter, clazz, bc);
		} catch (InvalidSyntaxException ex) {
			logger.error("An InvalidSyntaxException is thrown in getAllItems().", ex);
		} catch (IllegalStateException ex) {
			logger.error("An IllegalState Exception is thrown in getAllItems().", ex);
		}
		return result;
	}

	/**
	 * Chooses the class whose items getAllItems and getItemByUid return.
	 */
	protected abstract Class<T> functionalItemClass();
}
