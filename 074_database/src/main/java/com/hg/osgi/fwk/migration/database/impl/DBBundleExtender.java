/*
 * Tracks bundles from installed to active, so that each bundle with database headers has its
 * database migrated when it starts and cleaned when it is uninstalled. The manifest parsed when a
 * bundle is added is kept as the tracked object.
 */
package com.hg.osgi.fwk.migration.database.impl;

import com.hg.osgi.fwk.migration.database.MigrationService;
import com.hg.osgi.fwk.migration.database.exception.MigrationException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates the database of each bundle that has database headers when the bundle starts (or is
 * already started when the extender opens), and cleans it when the bundle is uninstalled.
 */
public class DBBundleExtender extends BundleTracker<DBBundleManifest> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final MigrationService migrationService;

	public DBBundleExtender(BundleContext context, MigrationService migrationService) {
		// Tracking installed and resolved bundles too keeps uninstalled bundles tracked until
		// their UNINSTALLED event, and the null customizer makes this class receive the callbacks.
		super(context, Bundle.INSTALLED | Bundle.RESOLVED | Bundle.STARTING | Bundle.STOPPING | Bundle.ACTIVE, null);
		this.migrationService = migrationService;
	}

	@Override
	public DBBundleManifest addingBundle(Bundle bundle, BundleEvent event) {
		DBBundleManifest manifest = DBBundleManifest.getManifest(bundle);
		// The state check covers bundles already starting or active when the tracker opens,
		// because no STARTING event will come for them.
		if (manifest != null && (bundle.getState() & (Bundle.STARTING | Bundle.ACTIVE)) != 0) {
			migrate(bundle);
		}
		// A null manifest means the bundle is not tracked, so the later callbacks only see bundles
		// with database headers.
		return manifest;
	}

	@Override
	public void modifiedBundle(Bundle bundle, BundleEvent event, DBBundleManifest manifest) {
		if (event != null && event.getType() == BundleEvent.STARTING) {
			migrate(bundle);
		}
	}

	private void migrate(Bundle bundle) {
		try {
			migrationService.migrate(bundle);
		} catch (MigrationException | RuntimeException e) {
			logger.error("DBBundleExtender: migration of bundle " + bundle.getSymbolicName() + " failed", e);
		}
	}

	@Override
	public void removedBundle(Bundle bundle, BundleEvent event, DBBundleManifest manifest) {
		if (event != null && event.getType() == BundleEvent.UNINSTALLED) {
			try {
				migrationService.clean(bundle);
			} catch (MigrationException | RuntimeException e) {
				logger.error("DBBundleExtender: cleaning of bundle " + bundle.getSymbolicName() + " failed", e);
			}
		}
	}
}
