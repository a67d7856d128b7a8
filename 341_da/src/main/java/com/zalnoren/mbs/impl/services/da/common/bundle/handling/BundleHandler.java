package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Persister;

import java.util.List;

import org.osgi.framework.Bundle;

/**
 * Instances of this interface handle items from resources accessible for bundles. The resources may be files within
 * bundles or entries in bundle manifests. Every item handled by classes implementing this interface may be read from a
 * file within a bundle and thereafter identified by a <i>UID</i> (unique identifier).
 *
 * @param <U> The actual type for UIDs.
 * @param <T> The actual type for items.
 */
public interface BundleHandler <U, T> {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Adds items read from a file within a specified bundle. When an item being added has the same UID as any of the
	 * already added items but differs from the latter, the resolvers provided during building of this instance decide
	 * which of the two items remains accessible.
	 *
	 * @param bundle Bundle.
	 * @return Changes of this instance's state due to the invocation of this method.
	 * @throws MetadataException If metadata for the file from which items are read is wrong.
	 * @throws Exception For any other problem, e.g. when an item couldn't be read from the file.
	 */
	public StateChange <U, T> add (Bundle bundle) throws MetadataException, Exception;

	/**
	 * Removes all items from a specified bundle.
	 *
	 * @param bundle Bundle.
	 * @return Changes of this instance's state due to the invocation of this method.
	 * @throws MetadataException If metadata for any file remains wrong.
	 */
	public StateChange <U, T> remove (Bundle bundle) throws MetadataException;

	/**
	 * Updates all items of a bundle that is being updated so that the items of its newer version are accessible.
	 *
	 * @param bundle Bundle.
	 * @return Changes of this instance's state due to the invocation of this method.
	 * @throws MetadataException If metadata for the file from which items are read is wrong.
	 * @throws Exception For any other problem, e.g. when an item couldn't be read from the file.
	 */
	public StateChange <U, T> update (Bundle bundle) throws MetadataException, Exception;

	/**
	 * Called when a specified collection of bundles shall be started. Items are read from the files and headers of
	 * these bundles and stored by this instance.
	 *
	 * @param bundles Bundles.
	 * @return Changes of this instance's state due to the invocation of this method.
	 * @throws MetadataException If metadata for a file from which items shall be read is wrong.
	 * @throws Exception For any other problem, e.g. when an item couldn't be read from such a file.
	 */
	public StateChange <U, T> start (List <Bundle> bundles) throws MetadataException, Exception;

	/**
	 * Provides access to the persister (if any) provided for this
	 * <code>BundleHandler</code> during building.
	 *
	 * @return The persister provided for this <code>BundleHandler</code> or <code>null</code> if a persister hasn't
	 *         been provided.
	 */
	public Persister<U> getPersister();

	/**
	 * Stops this <code>BundleHandler</code>.
	 */
	public void stop();

	/**
	 * Returns information having the given <i>UID</i>. If there is more than one information object with that UID
	 * then which one will be returned is not specified.
	 *
	 * @param uid UID.
	 * @return Information or <code>null</code> if there is no information object with the given <i>UID</i>.
	 */
	public BundleInfo <U> getInfoContainingUID (U uid);
}
