/*
 * Bridges OSGi bundle events to MappingBundleManager. startListening registers this listener, then
 * hands the manager every bundle not yet uninstalled so existing bundles are processed once. After
 * that, bundleChanged forwards install, update and uninstall events one at a time. stopListening
 * unregisters the listener and stops the manager.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.bundle.handling;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.Log;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class BundleListenerImpl implements BundleListener {

	private final BundleContext bc;
	private final MappingBundleManager mappingManager;
	
	public BundleListenerImpl(final BundleContext bc, final MappingBundleManager mappingManager) {
		this.bc = bc;
		this.mappingManager = mappingManager;
	}

	public void bundleChanged(final BundleEvent event) {
		final Bundle bundle = event.getBundle();
		
		// Only INSTALLED, UPDATED and UNINSTALLED reach the manager; other event types such as
		// STARTED or RESOLVED fall through the switch with no action. Each Throwable is logged
		// with the bundle's symbolic name rather than thrown back into the framework's event
		// delivery.
		switch (event.getType()) {
		case BundleEvent.INSTALLED:
			try {
				mappingManager.handleBundleAdded(bundle);
			} catch (final Throwable e) {
				Log.errorMappingProvider("Error occurred while handling installed bundle '" + bundle.getSymbolicName() + '\'', e);
			}
			break;
		case BundleEvent.UPDATED:
			try {
				mappingManager.handleBundleUpdated(bundle);
			} catch (final Throwable e) {
				Log.errorMappingProvider("Error occurred while handling updated bundle '" + bundle.getSymbolicName() + '\'', e);
			}
			break;
		case BundleEvent.UNINSTALLED:
			try {
				mappingManager.handleBundleUninstalled(bundle);
			} catch (final Throwable e) {
				Log.errorMappingProvider("Error occurred while handling uninstall bundle '" + bundle.getSymbolicName() + '\'', e);
			}
			break;
		}
	}
	
	public void startListening() {
		// Registering before the getBundles snapshot means a bundle installed between the two
		// calls is reported by an event instead of being missed.
		try {
			bc.addBundleListener(this);
		} catch (final IllegalStateException e) {
			//this BundleContext is no longer valid
		}
		
		final Bundle[] bundles = bc.getBundles();
		final List<Bundle> installedBundles = new ArrayList<Bundle>(16);
		for (int i = 0; i < bundles.length; i++) {
			Bundle bundle = bundles[i];
			// Bundles already in UNINSTALLED state are left out of the initial list.
			if (bundle.getState() != Bundle.UNINSTALLED) {
				installedBundles.add(bundle);
			}
		}
		mappingManager.start(installedBundles);
	}
	
	public void stopListening() {
		// mappingManager.stop runs only when removeBundleListener returns normally; an invalid
		// context skips both calls.
		try {
			bc.removeBundleListener(this);
			mappingManager.stop();
		} catch (final IllegalStateException e) {
			//this BundleContext is no longer valid
		}
	}
}
