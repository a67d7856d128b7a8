/*
 * Builds per-bundle java.util.logging log contexts and keeps them in step with bundle uninstalls.
 * Each context wraps the base tracker's context for the same bundle and is seeded with the logger
 * patterns the handler read for that bundle's symbolic name. The constructor registers the tracker
 * as a bundle listener, and dispose removes it.
 */
package com.zalnoren.mbs.impl.services.log.jul;

import com.zalnoren.mbs.impl.services.log.LogContextBundle;
import com.zalnoren.mbs.impl.services.log.LogContextTracker;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class JULLogContextTracker extends LogContextTracker implements BundleListener {
	private final LogHandler 	   handler;
	private final BundleContext    context;
	private final LogContextTracker lTrackerBase; 

	
	protected JULLogContextTracker(BundleContext context, LogHandler handler, LogContextTracker lTrackerBase) {
		super(context);
		this.context = context;
		context.addBundleListener(this);
		this.handler = handler;
		this.lTrackerBase = lTrackerBase;
	}
	
	@Override
	protected LogContextBundle createLogContextBundle(Bundle bundle) {
		LogContextBundle lcb = new JULLogContextBundle(bundle, lTrackerBase.getBundleLogContext(bundle));
		List<String> patterns = handler.getPatterns(bundle);
		if (patterns != null) {
			for (String pattern : patterns) {
				lcb.addLogger(pattern);
			}
		}
		return lcb;
	}

	public void bundleChanged(BundleEvent event) {
		if (event.getType() == BundleEvent.UNINSTALLED) {
			Bundle removed = event.getBundle();
			// Drops the bundle's context and the handler's cached logger-to-bundle ids, so later
			// records from those loggers are attributed again.
			removeBundle(removed.getSymbolicName(), removed.getBundleId());
			handler.removeBundle(removed);
		}
	}
	
	@Override
	public void dispose() {
		context.removeBundleListener(this);
		super.dispose();
	}
}
