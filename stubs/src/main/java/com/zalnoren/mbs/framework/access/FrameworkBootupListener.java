/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.access;

import java.util.List;

import org.osgi.framework.Bundle;

/**
 * A service that the framework calls once when it has booted.
 */
public interface FrameworkBootupListener {

	/**
	 * @param modifiedBundleArchives the bundles whose archives were updated since the previous boot
	 */
	void bundleArchivesUpdated(List<Bundle> modifiedBundleArchives);
}
