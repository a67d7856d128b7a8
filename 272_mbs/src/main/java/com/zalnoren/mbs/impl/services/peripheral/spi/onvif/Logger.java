/*
 * Static logging facade over one shared Log built from the bundle context; each static method
 * drops its message while no Log exists, before start or after close. Creating a new instance
 * replaces the shared Log.
 */
package com.zalnoren.mbs.impl.services.peripheral.spi.onvif;

import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;

public class Logger {

	static Log log;

	public Logger(final BundleContext bc) {
		log = new Log(bc);
	}

	/**
	 * After this, every static logging call is a no-op until a new Logger is created.
	 */
	public void close() {
		if (log != null) {
			log.close();
			log = null;
		}
	}

	public static void debug(final String _msg) {
		if (log != null) {
			log.debug(_msg, null);
		}
	}

	public static void debug(final String _msg, final Throwable _error) {
		if (log != null) {
			log.debug(_msg, _error);
		}
	}

	public static void info(final String _msg) {
		if (log != null) {
			log.info(_msg);
		}
	}

	public static void warning(final String _msg) {
		if (log != null) {
			log.warning(_msg, null);
		}
	}

	public static void error(final String _msg, final Throwable _error) {
		if (log != null) {
			log.error(_msg, _error);
		}
	}

}
