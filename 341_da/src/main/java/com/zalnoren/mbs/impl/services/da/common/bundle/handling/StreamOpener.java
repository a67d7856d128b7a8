package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.framework.Bundle;

/**
 * Instances of this interface, referred to as <i>stream opener</i>, are used by the
 * <code>BundleHandler</code> to access streams for the files, referenced through the metadata the
 * <code>BundleHandler</code> has been given.
 */
public interface StreamOpener {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Opens an input stream for the file specified by a given bundle and path.
	 *
	 * @param bundle Bundle containing the file for which a stream is to be opened.
	 * @param path Path of the file for which a stream is to be opened.
	 * @return Input stream.
	 * @throws IOException If an I/O error occurs.
	 */
	public InputStream openStream (Bundle bundle, String path) throws IOException;
}
