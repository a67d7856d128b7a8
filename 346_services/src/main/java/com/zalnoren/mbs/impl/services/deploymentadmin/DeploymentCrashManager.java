package com.zalnoren.mbs.impl.services.deploymentadmin;

import com.zalnoren.mbs.deploymentadmin.util.BundleEntry;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.DeploymentPackage;

/**
 * The DeploymentCrashManager class is used for checking the last started installation after crash.
 */
final class DeploymentCrashManager {

	/**Property name. Used for activating/deactivating the crash manager.*/
	private final static String CRASH_PROTECT_PROP = "mbs.deploymentadmin.crashProtect";

	/**Path to the root of the bundle entries. Used for marking/unmarking the last started installation.*/
	private final static String[] DB_BUNDLE_ENTRIES_ROOT = new String[] {"MarkedResources", "BundleEntries"};

	/**Used temporally for holding the path to the current bundle entry node in the deployment admin db.*/
	private String[] bundleEntriesBundleName;

	{
		// The first two slots copy the marked-resources root path; the last slot is filled per
		// call with a bundle symbolic name, e.g. {"MarkedResources", "BundleEntries", name}.
		bundleEntriesBundleName = new String[] {DB_BUNDLE_ENTRIES_ROOT[0], DB_BUNDLE_ENTRIES_ROOT[1], null};
	}

	/**Reference to the current bundle context.*/
	private BundleContext bc;

	/**Reference to the current deployment admin.*/
	private DeploymentAdminImpl deploymentAdmin;

	/**Reference to the current deployment package manager.*/
	private DeploymentPackageManager dpManager;

	/**Indicates whether the crash manager has been activated.*/
	private boolean isActive;

	/**
	 * Constructor.
	 */
	public DeploymentCrashManager(BundleContext bundleContext, DeploymentAdminImpl dA, DeploymentPackageManager dpm) {
		// When crash protection is off, the fields stay null and every public method returns early
		// on isActive, so they are never dereferenced.
		if (activate()) {
			this.bc = bundleContext;
			this.deploymentAdmin = dA;
			this.dpManager = dpm;
		}
	}

	/**
	 * Stores the id of the given bundle entry in the deployment admin db, so that it can be checked after a crash.
	 */
	public void mark(BundleEntry bundleEntry) {
		if (!isActive) {
			return;
		}
		DB db = deploymentAdmin.getDeploymentAdminDB();
		if (null == db) {
			return;
		}
		// The shared path array is mutated in place, so concurrent mark() calls on one manager
		// would overwrite each other's last slot.
		int lastElemIndex = bundleEntriesBundleName.length - 1;
		bundleEntriesBundleName[lastElemIndex] = bundleEntry.getSymbName();
		try {
			if (DeploymentActivator.LOG_DEBUG) {
				DeploymentActivator.debug(NLS.fmt("Mark bundle entry id: {0}; symbolic name: {1}", Long.toString(bundleEntry.getId()), bundleEntry.getSymbName()), null);
			}
			// Entries are keyed by symbolic name, so marking a second bundle with the same
			// symbolic name replaces the stored id.
			db.setValue(bundleEntriesBundleName, bundleEntry.getId());
			db.save();
		} catch (IOException ioe) {
			DeploymentActivator.error(NLS.fmt("Cannot mark the bundle entry id: {0}; symbolic name: {1}", Long.toString(bundleEntry.getId()),
					bundleEntry.getSymbName()), ioe);
		} finally {
			// The slot is reset even after a failed save so the shared array never keeps a stale
			// name.
			bundleEntriesBundleName[lastElemIndex] = null;
		}
	}
	
	/**
	 * Checks the bundles marked by the last started installation and drops the ones left behind.
	 */
	public void consistencyRestore() {
		if (!isActive) {
			return;
		}
		DB db = deploymentAdmin.getDeploymentAdminDB();
		if (null == db) {
			return;
		}
		try {
			DBNode bundleEntriesDbNode = db.getNode(DB_BUNDLE_ENTRIES_ROOT);
			if (null == bundleEntriesDbNode) {
				return;
			}
			// Ids whose bundle no longer exists are skipped, since there is nothing left to drop
			// for them.
			List storedBundles = new ArrayList();
			for (DBNode nextChild = bundleEntriesDbNode.firstChild(); nextChild != null; nextChild = nextChild.next()) {
				Bundle currentBundle = bc.getBundle(nextChild.getLongValue());
				if (null != currentBundle) {
					storedBundles.add(currentBundle);
				}
			}
			
			Bundle[] bundleArray = new Bundle[storedBundles.size()];
			storedBundles.toArray(bundleArray);

			// Only the marked bundles the package manager reports back are dropped; the rest are
			// kept.
			List standaloneBundles = dpManager.getSystemBundleEntries(bundleArray);
			dropBundles(standaloneBundles);
		} catch (IOException ioe) {
			DeploymentActivator.error("Cannot check or restore the Deployment Admin consistency!", ioe);
		} finally {
			/* Clear the marked entries. */
			clearMarked();
		}
	}

	/**
	 * Deletes the whole marked subtree; call after an installation finishes so its bundles are not
	 * treated as crash leftovers.
	 */
	public void clearMarked() {
		if (!isActive) {
			return;
		}
		DB db = deploymentAdmin.getDeploymentAdminDB();
		if (null == db) {
			return;
		}
		try {
			if (DeploymentActivator.LOG_DEBUG) {
				DeploymentActivator.debug("Clear marked entries for the crash protection!", null);
			}
			db.delete(DB_BUNDLE_ENTRIES_ROOT);
			db.save();
		} catch (IOException ioe) {
			DeploymentActivator.error("Cannot clear the marked bundle entries for the crash protection!", ioe);
		}
	}

	private void dropBundles(List standaloneBundles) {
		if (standaloneBundles.isEmpty()) {
			return;
		}
		// One DeploymentException ends the loop, so bundles later in the list are not dropped in
		// that pass.
		try {
			int size = standaloneBundles.size();
			for (int i = 0; i < size; i++) {
				DeploymentPackage currentBundleDP = dpManager.getBundleDeploymentPackage((Bundle) standaloneBundles.get(i), bc);
				if (DeploymentActivator.LOG_DEBUG && null != currentBundleDP) {						
						DeploymentActivator.debug(NLS.fmt("Drop bundle: {0}", currentBundleDP.getName()), null);					
					}
				if (null != currentBundleDP) {
					// A forced uninstall that reports failure is only logged; the loop continues
					// with the next bundle.
					if (!currentBundleDP.uninstallForced()) {
						DeploymentActivator.error(NLS.fmt("Error while uninstalling bundle with id: {0}", Long.toString(
								((Bundle) standaloneBundles.get(i)).getBundleId())), null);
					}
				}
			}
		} catch (DeploymentException de) {
			DeploymentActivator.warning("Error while uninstalling bundle!", de);
		}
	}

	/**
	 * Activating the crash manager.
	 */
	private boolean activate() {
		String crashProtectPropVal = DeploymentActivator.bc.getProperty(CRASH_PROTECT_PROP);
		// Crash protection is on by default: only an explicit value other than "true" turns it
		// off.
		isActive = (crashProtectPropVal == null ? true : crashProtectPropVal.equals("true"));
		return isActive;
	}
}
