package com.zalnoren.mbs.impl.services.onvif.da.provider.rcpplus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static log of this ONVIF items provider; messages take {} places filled from the arguments, and
 * a Throwable given last is logged with its trace.
 */
class Log {

	/**
	 * A logger of its own name, so its level can be set apart from the core ONVIF log.
	 */
	private static final Logger LOG = LoggerFactory.getLogger("mbs.onvif.da.provider.rcpplus");

	static void debug(String message, Object... args) {
		LOG.debug(message, args);
	}

	static void info(String message, Object... args) {
		LOG.info(message, args);
	}

	static void warn(String message, Object... args) {
		LOG.warn(message, args);
	}

	static void error(String message, Object... args) {
		LOG.error(message, args);
	}
}
