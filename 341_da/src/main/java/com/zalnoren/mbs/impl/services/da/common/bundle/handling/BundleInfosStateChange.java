package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import java.util.Set;

/**
 * Provides access to changes of the state of an instance of a bundle handler, implementing the
 * <code>BundleHandler</code> interface, concerning the information objects in the state of that instance. Changes
 * have their origin when bundles containing resources are added, removed, updated or started.
 *
 * @param <U> The actual type for UIDs.
 */
public interface BundleInfosStateChange <U> {

    ///////////////////
    // public methods
    ///////////////////

	/**
	 * Provides access to added information objects.
	 *
	 * @return Information objects.
	 */
	public Set <BundleInfo <U>> getAddedBundleInfos ();

	/**
	 * Provides access to updated information objects.
	 *
	 * @return Information objects.
	 */
	public Set <BundleInfo <U>> getUpdatedBundleInfos ();

	/**
	 * Provides access to removed information objects.
	 *
	 * @return Information objects.
	 */
	public Set <BundleInfo <U>> getRemovedBundleInfos ();
}
