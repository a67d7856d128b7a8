package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.things.agent.items.su.entities.DependencyDescription;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides management and tracking of installed bundles according to configured
 * {@code filterString}.
 */
public class InstalledSoftwareManager implements BundleListener {

	/**
	 * SLF4J Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(InstalledSoftwareManager.class);


	/**
	 * The SoftwareUpdatableImpl holding this InstalledSoftwareManager instance.
	 */
	private final SoftwareUpdatableImpl softwareUpdatable;

	/**
	 * Installed bundles (the bundle object is the key in map) along with
	 * calculated and cached {@code DependencyDescription} object
	 * serialization.
	 */
	private final Map<Bundle, String> installedBundles;

	/**
	 * Installed software as a map where key is bundle's calculated identifier.
	 */
	private final Map<String, DependencyDescription> installedSoftware;

	/**
	 * Initializes new instance. 
	 * 
	 * @param softwareUpdatable
	 *            the associated SoftwareUpdatableImpl instance.
	 */
	public InstalledSoftwareManager(SoftwareUpdatableImpl softwareUpdatable) {
		this.softwareUpdatable = softwareUpdatable;
		installedBundles = new HashMap<>();
		installedSoftware = new HashMap<>();
	}

	/**
	 * Initializes map of installed bundles.
	 * 
	 * @param bundleContext
	 *            bundle context.
	 * @return map of installed software where key is bundle's calculated
	 *         identifier.
	 */
	Map<String, DependencyDescription> init(BundleContext bundleContext) {
		return update(bundleContext, null);
	}

	/**
	 * Updates the installed bundles map.
	 * 
	 * @param bundleContext
	 *            bundle context.
	 * @param newFilter
	 *            the new filter according to which initial population will be
	 *            performed or {@code null} on initialization.
	 * @return map of installed software where key is bundle's calculated
	 *         identifier.
	 */
	Map<String, DependencyDescription> update(BundleContext bundleContext, Filter newFilter) {
		// installedBundles doubles as the lock for both maps, the same one bundleChanged takes.
		synchronized (installedBundles) {
			if (newFilter == null) { // initialization
				// On init the handler's current filter is used, and the listener is registered
				// before the first scan, so no install is missed between the scan and
				// registration.
				newFilter = ((BundleSoftwareUpdatableImpl) softwareUpdatable).filterHandler.getFilter();
				if (System.getSecurityManager() != null) {
					AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
						bundleContext.addBundleListener(this);
						return null;
					});
				} else {
					bundleContext.addBundleListener(this);
				}
			} else { // update
				// On update both maps are rebuilt from scratch, because bundles that matched the
				// old filter may no longer match.
				installedBundles.clear();
				installedSoftware.clear();
			}
			for (Bundle bundle: bundleContext.getBundles()) {
				// Bundles already uninstalled can still be listed in a late event window; they are
				// skipped.
				if (bundle.getState() != Bundle.UNINSTALLED) {
					DependencyDescription dependencyDescription = getDependencyDescription(bundle, newFilter);
					if (dependencyDescription != null) {
						// the bundle is added only if it matches the filter
						String dependencyDescriptionKey = Util.generateDependencyDescriptionKey(dependencyDescription);
						installedBundles.put(bundle, dependencyDescriptionKey);
						// Two bundles producing the same key share one software entry; the later
						// one in iteration order wins.
						installedSoftware.put(dependencyDescriptionKey, dependencyDescription);
					}
				}
			}
		}
		// The live map is returned outside the lock, so callers see later changes and must not
		// rely on a snapshot.
		return installedSoftware;
	}

	/**
	 * Stops tracking bundle changes.
	 * 
	 * @param bundleContext
	 *            the bundle context.
	 */
	void close(BundleContext bundleContext) {
		if (System.getSecurityManager() != null) {
			AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
				bundleContext.removeBundleListener(this);
				return null;
			});
		} else {
			bundleContext.removeBundleListener(this);
		}
	}

	@Override
	public void bundleChanged(BundleEvent event) {
		Bundle bundle = event.getBundle();
		int eventType = event.getType();
		boolean isModified = false;
		synchronized (installedBundles) {
			if (eventType == BundleEvent.UNINSTALLED) {
				isModified = handleUninstalledBundle(bundle);
			} else if (eventType == BundleEvent.INSTALLED || eventType == BundleEvent.UPDATED) {
				isModified = handleInstalledOrUpdatedBundle(bundle);
			}
		}
		// Notification happens outside the lock, so the listener callback is not run while the
		// maps are held.
		if (isModified) { // false if the installed software map was not modified
			try {
				softwareUpdatable.updateInstalledDependencies(installedSoftware);
			} catch (IllegalStateException e) {
				// IllegalStateException is expected once the feature is shut down; it is logged as
				// an error only while still active.
				if (softwareUpdatable.isActive()) {
					LOGGER.error("Cannot send property changed event for installed dependencies.", e);
				} else {
					LOGGER.debug("Cannot send property changed event for installed dependencies.", e);
				}
			}
		}
	}

	/**
	 * Uninstalled bundles map maintenance. Removes the specified bundle from
	 * both {@link #installedBundles} and {@link #installedSoftware} maps.
	 */
	private boolean handleUninstalledBundle(Bundle bundle) {
		String dependencyDescriptionKey = installedBundles.remove(bundle);
		if (dependencyDescriptionKey != null) { // bundle was previously in
												// map
			installedSoftware.remove(dependencyDescriptionKey);
			return true; // map was modified
		} else {
			return false; // bundle was not in the map
		}
	}

	/**
	 * Installed or updated bundles map maintenance. If the specified bundle is
	 * previously cached and the calculated key of its dependency description is
	 * the same, then the bundle will not be refreshed.
	 */
	private boolean handleInstalledOrUpdatedBundle(Bundle bundle) {
		// The filter is read fresh per event, so an updated filter applies to later events even
		// before update() rescans.
		DependencyDescription dependencyDescription = getDependencyDescription(bundle, ((BundleSoftwareUpdatableImpl) softwareUpdatable).filterHandler.getFilter());
		String oldDependencyDescriptionKey = installedBundles.get(bundle);
		if (dependencyDescription == null) {
			if (oldDependencyDescriptionKey != null) { // previously bundle had dependencyDesc
				installedBundles.remove(bundle);
				// Returns false if another bundle's key had already removed the same software
				// entry.
				return installedSoftware.remove(oldDependencyDescriptionKey) != null; // success -> map is modified || fail -> map not modified
			}
		} else { // bundle now has dependencyDesc
			String newDependencyDescriptionKey = Util.generateDependencyDescriptionKey(dependencyDescription);
			// Refreshed even when the key is unchanged, so the bundle stays tracked.
			installedBundles.put(bundle, newDependencyDescriptionKey);
			if (!newDependencyDescriptionKey.equals(oldDependencyDescriptionKey)) { // the bundle's dependency description key is changed
				if (oldDependencyDescriptionKey != null) {
					installedSoftware.remove(oldDependencyDescriptionKey);
				}
				installedSoftware.put(newDependencyDescriptionKey, dependencyDescription);
				return true; // map is modified
			}
		}
		// if this point is reached then either the bundle does not match the filter or the bundle dependencyDesc is not changed
		return false; // map is not modified
	}

	/**
	 * Creates the dependency description of the given bundle, or returns
	 * {@code null} if the bundle does not match the filter or has no symbolic
	 * name.
	 * 
	 * @param bundle
	 *            the bundle.
	 */
	private static DependencyDescription getDependencyDescription(Bundle bundle, Filter filter) {
		// The filter matches against the manifest headers, for example an expression on
		// Bundle-SymbolicName.
		if (!filter.match(bundle.getHeaders())) {
			LOGGER.debug("Bundle {} does not match the specified filter {}.", bundle, filter);
			return null;
		} else if (bundle.getSymbolicName() == null) {
			LOGGER.warn("Bundle {} has no symbolic name.", bundle);
			return null;
		} else { // matching bundle
			// The vendor header may be absent, giving a null vendor.
			return new DependencyDescription(bundle.getHeaders().get(Constants.BUNDLE_VENDOR),
				bundle.getSymbolicName(), bundle.getVersion().toString(), "osgi:bundle");
		}
	}
}
