package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import java.util.Map;
import java.util.Set;

/**
 * Provides access to changes of the state of an instance of a bundle handler, implementing the
 * <code>BundleHandler</code> interface, concerning the items in the state of that instance. Changes of the items have
 * their origin when bundles containing resources for these items are added, removed, updated or started.
 *
 * @param <U> The actual type for UIDs.
 * @param <T> The actual type for items.
 */
public interface ItemsStateChange <U, T> {

    ///////////////////
    // public methods
    ///////////////////

	/**
	 * Provides access to added items by their UID.
	 *
	 * @return Items added during a <code>BundleHandler</code> operation.
	 */
	public Map <U, T> getAddedItems ();

	/**
	 * Provides access to the UIDs of removed items.
	 *
	 * @return UIDs of items removed during a <code>BundleHandler</code> operation.
	 */
	public Set <U> getRemovedUIDs ();

	/**
	 * Provides access to updated items by their UID.
	 *
	 * @return Items updated during a <code>BundleHandler</code> operation.
	 */
	public Map <U, T> getUpdatedItems ();
}
