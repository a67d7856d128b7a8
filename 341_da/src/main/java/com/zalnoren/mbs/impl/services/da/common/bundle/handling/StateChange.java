package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

/**
 * A state change instance stores the changes of the state of an instance of a bundle handler, implementing the
 * <code>BundleHandler</code> interface, after its methods have been invoked. Changes have their origin when bundles
 * containing resources are added, removed, updated or started.
 *
 * @param <U> The actual type for UIDs.
 * @param <T> The actual type for items.
 */
public interface StateChange <U, T> {

    ///////////////////
    // public methods
    ///////////////////

	/**
	 * Provides access to the information objects changed in a state of a <code>BundleHandler</code>.
	 *
	 * @return The information objects which have been added, updated or removed during a <code>BundleHandler</code>
	 *         operation.
	 * @see BundleInfosStateChange
	 */
	public BundleInfosStateChange <U> getBundleInfoChangeState ();

	/**
	 * Provides access to the changed items in a state of a <code>BundleHandler</code>.
	 *
	 * @return The items which have been added, updated or removed during a <code>BundleHandler</code>
	 *         operation.
	 * @see ItemsStateChange
	 */
	public ItemsStateChange <U, T> getItemsChangeState ();
}
