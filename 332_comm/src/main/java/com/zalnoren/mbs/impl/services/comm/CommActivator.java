/*
 * Loads a javax.comm serial driver when the OSGi bundle starts, choosing its class from the
 * os.name system property, and fails the start with a BundleException if no driver fits or it
 * cannot be created and initialized.
 */
package com.zalnoren.mbs.impl.services.comm;

import java.util.Properties;

import javax.comm.CommDriver;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class CommActivator implements BundleActivator {

	private static final String PROPERTY_NAME = "javax.comm.Driver";

	private static final String SOLARIS_DRIVER = "com.sun.comm.SolarisDriver";

	private static final String LINUX_DRIVER = "javax.comm.RXTXCommDriver";

	/**
	 * Picks the serial driver for the current operating system and initializes it.
	 */
	public void start(BundleContext bundleContext) throws Exception {
		Properties props = System.getProperties();

		String osName = props.getProperty("os.name");

		String clazz = null;
		if (osName != null) {

			osName = osName.toLowerCase();

			// Matching is by substring on the lowercased name, so "Linux" or "SunOS 5.10" both
			// match.
			if (osName.indexOf("linux") != -1) {
				clazz = LINUX_DRIVER;
				// Only the Linux branch also writes the driver class into the live system
				// properties, under two keys.
				props.put(PROPERTY_NAME, clazz);
				props.put("Driver", clazz);
			} else if (osName.indexOf("solaris") != -1 || osName.indexOf("sunos") != -1) {
				clazz = SOLARIS_DRIVER;
			}
		}

		if (clazz != null) {

			try {
				CommDriver driver = (CommDriver) Class.forName(clazz).newInstance();
				driver.initialize();

			} catch (Throwable e) {
				throw new BundleException("Unable to initialize serial driver '" + clazz + "'", e);
			}
		} else {
			// osName is still null here when the property was absent, giving "null" in the
			// message.
			throw new BundleException("Unable to find suitable comm driver for " + osName);
		}
	}

	public void stop(BundleContext bundleContext) {
	}

}
