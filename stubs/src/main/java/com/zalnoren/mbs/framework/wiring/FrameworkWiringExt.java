/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.wiring;

import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The framework wiring with a look-up of exported packages. The system bundle adapts to it where the framework
 * offers it; a standard framework (Apache Felix) does not, and its adapt call returns null.
 */
public interface FrameworkWiringExt extends FrameworkWiring {

	/**
	 * @param packageName the name of the package
	 * @return the capability of the package's export in use, or null if no bundle exports it
	 */
	BundleCapability getExportedPackage(String packageName);
}
