/*
 * Forwards framework bundle events to a BundleManager. startListening registers this listener and
 * then passes every bundle the framework currently knows to the manager for an initial scan. After
 * that, installs, updates and uninstalls are forwarded one at a time, and stopListening
 * unregisters the listener and closes the manager.
 */
package com.zalnoren.mbs.impl.services.da.config.bundle.handling;

import com.zalnoren.mbs.impl.services.da.config.Log;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class BundleListenerImpl implements BundleListener {
	
	private BundleContext bc;
	private BundleManager bundleManager;

	public BundleListenerImpl(BundleContext bc, BundleManager bundleManager) {
		this.bc = bc;
		this.bundleManager = bundleManager;
	}

	public void startListening() {
		try {
			bc.addBundleListener(this);
		} catch (IllegalStateException e) {
			Log.warningBundle("could not add Bundle Listener" + e.getMessage());
		}

		// The initial scan runs even if registration failed, so existing bundles are still
		// handled, though later changes would not be seen.
		bundleManager.handleBundlesInitially(bc.getBundles());
	}

	public void stopListening() {
		try {
			bc.removeBundleListener(this);
			bundleManager.close();
		} catch (IllegalStateException e) {
			
		}
	}

	public void bundleChanged(BundleEvent event) {
		Bundle bundle = event.getBundle();

		// Other event types, such as started or stopped, are ignored; installs and updates are
		// logged only when manifest debug is on.
		switch (event.getType()) {
		case BundleEvent.INSTALLED:
			if (Log.hasDebugManifest()) {
				Log.debugManifest("DA Config will be searched in " + event.getBundle().getLocation() + " which was installed");
			}
			bundleManager.handleBundleAdded(bundle);
			break;
		case BundleEvent.UNINSTALLED:
			bundleManager.handleBundleUninstalled(bundle);
			break;
		case BundleEvent.UPDATED:
			if (Log.hasDebugManifest()) {
				Log.debugManifest("DA Config will be searched in " + event.getBundle().getLocation() + " which was updated");
			}
			bundleManager.handleBundleUpdated(bundle);
			break;
		default:
			break;
		}
	}
}
