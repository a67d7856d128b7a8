package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

/**
 * Instances of this interface, referred to as <i>item resolver</i>, are used by a <code>BundleHandler</code> to
 * determine which one of items declared to have the same UID remains accessible.
 *
 * @param <U> The actual type for UIDs.
 * @param <T> The actual type for items.
 */
public interface ItemResolver <U, T> {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Compares the item already known for a UID with a given item having the same UID, to determine which one is
	 * <i>better</i>.
	 *
	 * @param uid UID.
	 * @param item Item having the same UID as the already known one, that is most probably added then.
	 * @return <code>NEWLY_ADDED</code> when the given item is <i>better</i> than the already known one, or
	 *         <code>CACHED</code> otherwise. When both items are of equal <i>quality</i>, <code>CACHED</code> shall be
	 *         returned.
	 * @see ResolutionStatus
	 */
	public ResolutionStatus resolve (U uid, T item);
}
