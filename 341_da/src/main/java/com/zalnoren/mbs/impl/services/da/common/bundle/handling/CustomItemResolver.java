package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

/**
 * Implementations of this interface are used by a <code>BundleHandler</code> to decide between two items sharing
 * the same UID, taking into account the metadata of the files containing the items.
 *
 * @param <U> The actual type for UIDs.
 * @param <T> The actual type for items.
 */
public interface CustomItemResolver <U, T> {

    ///////////////////
    // public methods
    ///////////////////

	/**
	 * Compares two items sharing a UID and determines which one is <i>better</i> and therefore which one will remain
	 * accessible. The invocation of this method refers to the two items as <i>old</i> and <i>new</i> which do not
	 * indicate locations, versions or whatever, but just the appearance of the two items from the caller perspective.
	 *
	 * @param uid The UID used by the <code>BundleHandler</code> for the items.
	 * @param oldItemMetadata Metadata of the item which has been most probably added previously to the
	 *            <code>BundleHandler</code>.
	 * @param newItem The item having the same <i>UID</i> as the old one, that is most probably added then.
	 * @param newItemMetadata Metadata of the new item.
	 * @return <code>NEWLY_ADDED</code> if the new item is <i>better</i> than the old one, or <code>CACHED</code> if the
	 *         old item is <i>better</i> than the new one. When both items are of equal <i>quality</i>,
	 *         <code>CACHED</code> shall be returned.
	 * @see ResolutionStatus
	 */
	public ResolutionStatus resolve (U uid, FileMetadata oldItemMetadata, T newItem, FileMetadata newItemMetadata);
}
