/*
 * Logger forwarding each entry to the currently tracked OSGi LogService and dropping it when none
 * is present. Two lazily created shared instances exist: one using the loading bundle's own
 * context, one using the first non-null context given. close stops the tracker, after which
 * entries are dropped.
 */
package com.zalnoren.mbs.services.resolver;

import com.zalnoren.util.log.LogEntry;
import com.zalnoren.util.log.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public final class ResolverLogger extends Logger {
	private static ResolverLogger instanceWithoutBC;
	private static ResolverLogger instanceWithBC;

	private ServiceTracker lsTracker;

	public static synchronized ResolverLogger getInstance() {
		if (instanceWithoutBC == null) {
			instanceWithoutBC = new ResolverLogger(null);
		}
		return instanceWithoutBC;
	}

	/**
	 * A later call with another context still returns the instance built from the first.
	 */
	public static synchronized ResolverLogger getInstance(BundleContext context) {
		if (context == null) {
			return getInstance();
		}
		if (instanceWithBC == null) {
			instanceWithBC = new ResolverLogger(context);
		}
		return instanceWithBC;
	}

	private ResolverLogger(BundleContext context) {
		if (context == null) {
			// fall back to the context of the bundle that loaded this class
			Bundle b = FrameworkUtil.getBundle(getClass());
			if (b != null) {
				context = b.getBundleContext();
			}
		}
		// Outside a bundle, or with no context, no tracker is made and all entries are dropped.
		if (context == null) {
			return;
		}
		try {
			this.lsTracker = new ServiceTracker(context, LogService.class.getName(), null);
			this.lsTracker.open();
		} catch (IllegalStateException ignore) {}
	}

	public void close() {
		if (this.lsTracker != null) {
			this.lsTracker.close();
			this.lsTracker = null;
		}
	}

	protected void entry(LogEntry entry) {
		LogService ls = this.lsTracker != null ? (LogService) this.lsTracker.getService() : null;
		if (ls != null) {
			ls.log(entry.level, entry.message, entry.throwable);
		}
	}
}
