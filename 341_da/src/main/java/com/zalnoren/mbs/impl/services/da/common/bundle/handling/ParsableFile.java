package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import java.util.Collection;
import java.util.Set;

/**
 * Provides access to a file containing items, its metadata and the UIDs of its items.
 *
 * @param <U> The actual type for UIDs.
 */
public interface ParsableFile <U> {

    ///////////////////
    // public methods
    ///////////////////

	/**
	 * Provides access to path of this instance's file.
	 *
	 * @return Path of this instance's file.
	 */
	public String getPath ();

	/**
	 * Provides access to UIDs attached to this file.
	 *
	 * @return The <i>UIDs</i> attached to this file.
	 */
	public Set <U> getUIDs ();

	/**
	 * Attaches the given UIDs to this file.
	 *
	 * @param uids UIDs.
	 */
	public void addUIDs (Collection <U> uids);

	/**
	 * Removes the UID specified by the <code>uid</code> argument from the collection of UIDs attached to
	 * this file by the <code>addUIDs</code> method.
	 *
	 * @param uid UID to be removed.
	 * @return <code>true</code> if the UID was removed or <code>false</code> if it wasn't found and could not be
	 *         removed.
	 */
	public boolean removeUID (U uid);

	/**
	 * Provides access to the metadata attached to the file represented by this instance.
	 *
	 * @return The metadata for this instance's file.
	 */
	public FileMetadata getMetadata ();
}
