package com.zalnoren.mbs.impl.services.usb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbServices;

/**
 * The host manager of this implementation: it makes and opens the one UsbServiceImpl, closes it on
 * request, and reads the javax.usb properties file that tunes it.
 */
public final class MyUsbHostManager {

	/**
	 * Null until the first get and again after a close; read and written only under the class
	 * lock.
	 */
	private static ControllableUsbServices services;

	private MyUsbHostManager() {
	}

	/** The opened UsbServices, made on the first call after start or after a close. */
	public static synchronized UsbServices getUsbServices() throws UsbException {
		if (services == null) {
			// Assigned only after open() returns, so a failing open leaves services null and the
			// next call tries again.
			final UsbServiceImpl created = new UsbServiceImpl();
			created.open();
			services = created;
		}
		return services;
	}

	/** Closes the UsbServices, if made; the next get makes them anew. */
	public static synchronized void closeUsbServices() {
		if (services != null) {
			services.close();
			services = null;
		}
	}

	/** The properties of the javax.usb.properties file beside these classes; empty if there is none. */
	public static Properties getProperties() throws UsbException {
		final Properties properties = new Properties();
		final InputStream in = MyUsbHostManager.class.getClassLoader()
				.getResourceAsStream(UsbHostManager.JAVAX_USB_PROPERTIES_FILE);
		if (in != null) {
			try {
				properties.load(in);
			} catch (final IOException e) {
				throw new UsbException("Cannot read " + UsbHostManager.JAVAX_USB_PROPERTIES_FILE + ": " + e);
			} finally {
				try {
					in.close();
				} catch (final IOException e) {
					// read already
				}
			}
		}
		return properties;
	}
}
