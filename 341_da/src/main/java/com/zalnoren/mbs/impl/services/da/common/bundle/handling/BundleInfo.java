package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import java.util.Set;

import org.osgi.framework.Version;

/**
 * Provides access to information for a bundle, i.e. its identifier, symbolic name and version as well its respective
 * <i>parsable</i> files.
 *
 * @param <U> The actual type for UIDs.
 */
public interface BundleInfo <U> {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Provides access to the bundle identifier of this information object.
	 *
	 * @return The bundle identifier of this information object.
	 */
	public long getBundleID ();

	/**
	 * Provides access to the symbolic name of this information object.
	 *
	 * @return The symbolic name of this information object.
	 */
	public String getSymbolicName ();

	/**
	 * Provides access to the version of this information object.
	 *
	 * @return The version of this information object.
	 */
	public Version getVersion ();

	/**
	 * Provides access to the files of this information object.
	 *
	 * @return The files of this information object.
	 */
	public Set <ParsableFile <U>> getFiles ();
}
