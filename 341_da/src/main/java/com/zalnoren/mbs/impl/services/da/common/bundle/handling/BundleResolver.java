package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import org.osgi.framework.Version;

/**
 * Instances of this interface, referred to as <i>bundle resolver</i>, are used to decide between two bundles
 * declaring items with the same UID.
 */
public interface BundleResolver {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Compares two bundles, represented through their versions, and determines which one is <i>better</i>. The
	 * invocation of this method refers to the two bundles as <i>old</i> and <i>new</i> which do not indicate
	 * locations, versions or whatever, but just the appearance of the two bundles from the caller perspective.
	 *
	 * @param oldVersion Version of the bundle which most probably has been added previously.
	 * @param newVersion Version of the bundle which most probably has been added then.
	 * @return <code>NEWLY_ADDED</code> if the new bundle is <i>better</i> than the old one, or <code>CACHED</code> if
	 *         the old bundle is <i>better</i> than the new one. When both bundles are of equal <i>quality</i>,
	 *         <code>CACHED</code> shall be returned.
	 * @see ResolutionStatus
	 */
	public ResolutionStatus resolve (Version oldVersion, Version newVersion);
}
