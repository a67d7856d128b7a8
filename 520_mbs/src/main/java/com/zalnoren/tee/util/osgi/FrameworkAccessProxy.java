package com.zalnoren.tee.util.osgi;

import com.zalnoren.mbs.framework.access.FrameworkAccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Reaches the framework's extension services for the test execution environment, where the
 * framework has them: the FrameworkAccess service, and installs of bundles from URLs.
 */
public class FrameworkAccessProxy {

	/** @return the framework's FrameworkAccess service, or null when there is none */
	public static FrameworkAccess getFwAccess() {
		// Null when this class is not loaded from a bundle, e.g. outside an OSGi framework.
		Bundle own = FrameworkUtil.getBundle(FrameworkAccessProxy.class);
		// A bundle that is not starting, active or stopping has no context, which also gives null.
		BundleContext bc = own != null ? own.getBundleContext() : null;
		if (bc == null) return null;
		ServiceReference ref = bc.getServiceReference(FrameworkAccess.class.getName());
		return ref != null ? (FrameworkAccess) bc.getService(ref) : null;
	}

	/** Installs the bundle at <code>url</code>, with the URL as its location. */
	public static Bundle installBundle(BundleContext bc, URL url) throws BundleException, IOException {
		InputStream in = url.openStream();
		try {
			// The external form is the location, so installing the same URL again gives back the
			// bundle already installed under it.
			return bc.installBundle(url.toExternalForm(), in);
		} finally {
			// Runs even when the install throws, so the stream is never left open.
			in.close();
		}
	}
}
