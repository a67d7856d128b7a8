/*
 * Bundle activator whose only work is writing debug log lines when the bundle starts and stops. It
 * registers nothing and holds no state, and each message is built only when debug logging is
 * enabled.
 */
package com.zalnoren.mbs.impl.web.console.auth.pass;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {
	private static Logger _logger = LoggerFactory
			.getLogger(Activator.class);

	public void start(BundleContext context) throws Exception {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Change Password override activated");
		}
	}

	public void stop(BundleContext context) throws Exception {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Change Password override deactivated");
		}
	}

}
