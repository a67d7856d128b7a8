/*
 * Keeps the device configurations declared by bundles in step with the configuration manager and
 * with persistent storage. The BundleHandler built in the constructor reads each bundle's
 * metadata, parses it through ParserWrapper and returns a StateChange listing removed and added
 * items plus bundle-info changes. For that handler, this class acts as Identifier, supplying each
 * configuration's UID, and as ItemResolver, choosing between two configurations with the same UID.
 * Each handle method holds the shared lock while it asks the handler for a change, removes and
 * then adds configurations in the manager, and persists the result under dbLock. The two adding
 * paths then pass the added and updated sets to the device admin callback after the lock is
 * released.
 */
package com.zalnoren.mbs.impl.services.da.config.bundle.handling;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleHandler;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfosStateChange;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.Identifier;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ItemResolver;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ItemsStateChange;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.MetadataException;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ResolutionStatus;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.StateChange;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl.BundleHandlerFactory;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Persister;
import com.zalnoren.mbs.impl.services.da.config.ConfigurationManager;
import com.zalnoren.mbs.impl.services.da.config.Log;
import com.zalnoren.mbs.impl.services.da.config.parser.ParserWrapper;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class BundleManager implements Identifier<ConfigurationInfo, DeviceConfiguration>, ItemResolver<ConfigurationInfo, DeviceConfiguration>{
	
	/**
	 * A bundle counts as resolved in any of these four states. OSGi bundle states are single bits,
	 * so state & mask is nonzero only for them: ACTIVE (32) passes, while INSTALLED (2) gives 0
	 * and is skipped.
	 */
	private static final int MASK_RESOLVED = Bundle.RESOLVED | Bundle.STARTING | Bundle.STOPPING | Bundle.ACTIVE;
	
	/**
	 * The caller supplies this lock, and every bundle-handling method holds it around handler and
	 * manager updates.
	 */
	private Object lock;
	/**
	 * Guards only the storage: persisting and releasing the database both take it, so the database
	 * is not released while a write is in progress.
	 */
	private Object dbLock;
	/**
	 * Set by close; from then on handleBundle and handleBundleUninstalled log and return, while
	 * handleBundlesInitially does not check it.
	 */
	private boolean isClosed;
	private ConfigurationManager configManager;
	private ConfigurationStorage storage;
	private BundleHandler<ConfigurationInfo, DeviceConfiguration> handler;
	
	public BundleManager(ConfigurationManager configManager, ConfigurationStorage storage, Object lock){
		this.lock = lock;
		dbLock = new Object();
		this.storage = storage;
		this.configManager = configManager;

		// The handler receives this object twice, as identifier for the parser and as item
		// resolver. It also receives the storage as persister, which
		// persistConfigurationsAndBundleInfos later reads back through getPersister.
		handler = (BundleHandler) BundleHandlerFactory.<ConfigurationInfo, DeviceConfiguration>create()
			.metadata("DAConfig", "xml", "version")
			.iterableParser(ParserWrapper.getInstance(), this)
			.logger(Log.getLogger())
			.persister(storage)
			.itemResolver(this)
			.build();
	}
	
	/**
	 * The flag is set first so that later events are dropped. Storage is then released under
	 * dbLock, which waits for any persist in progress, before the handler and manager shut down.
	 */
	public void close(){
		isClosed = true;
		closeStorage();
		handler.stop();
		
		configManager.close();
	}
	
	private void closeStorage() {
		synchronized (dbLock) {
			
			storage.ungetDatabase();
		}
		
	}

	public void handleBundleAdded(Bundle bundle){
		handleBundle(bundle, true);
	}

	public void handleBundleUpdated(Bundle bundle){
		handleBundle(bundle, false);
	}

	/**
	 * isAdded picks handler.add or handler.update. A MetadataException is logged as a manifest
	 * warning and any other Throwable as a configuration warning; in both cases, as with a null
	 * change, the method returns before anything is changed or notified.
	 */
	private void handleBundle(Bundle bundle, boolean isAdded) {
		Set<ConfigurationInfo> addedConfigInfos = null;
		Set<ConfigurationInfo> updatedConfigInfos = null;
		StateChange<ConfigurationInfo, DeviceConfiguration> stateChange = null;
		synchronized (lock) {
			if (isClosed) {
				if (Log.hasDebugConfiguration()) {
					Log.debugConfiguration("DA Config is stopped. The " + (isAdded ? "added" : "updated") + " bundle with symbolic name '"
						+ bundle.getSymbolicName() + "' and version '" + bundle.getVersion() + "' will not be processed", null);
				}
				return;
			}
			try{
				stateChange = isAdded ? handler.add(bundle) : handler.update(bundle);
			} catch (MetadataException ex) {
				Log.warningManifest("Header metadata was in wrong format", ex);
				return;
			} catch (Throwable t) {
				Log.warningConfiguration("Error occurred while extracting information from the bundle", t);
				return;
			}
			if (stateChange == null) {
				return;
			}
			
			addedConfigInfos = new HashSet<ConfigurationInfo>();
			updatedConfigInfos = new HashSet<ConfigurationInfo>();
			// Removed first: a re-parsed file removes its old configurations under the same UIDs
			// that its new ones are added with.
			List<DeviceConfiguration> removedDeviceConfigurations = null;
			Set<ConfigurationInfo> removedConfigInfos = stateChange.getItemsChangeState().getRemovedUIDs();
			// With no removals the manager is not called and the removed list stays null, so
			// persisting deletes nothing.
			if (removedConfigInfos.size() > 0) {
				removedDeviceConfigurations = configManager.removeDeviceConfigurations(removedConfigInfos);
			}
			// addDeviceConfigurations receives the two empty sets, and the callback below reads
			// them after the lock is released.
			List<DeviceConfiguration> addedDeviceConfigurations = configManager.addDeviceConfigurations(stateChange.getItemsChangeState(), 
					addedConfigInfos, updatedConfigInfos);
			
			persistConfigurationsAndBundleInfos(addedDeviceConfigurations, removedDeviceConfigurations, stateChange.getBundleInfoChangeState());
		}
		configManager.notifyDeviceAdminCallback(addedConfigInfos, updatedConfigInfos);
	}

	/**
	 * Only MetadataException is caught here; any other Throwable from handler.remove reaches the
	 * caller. Removed UIDs go to the manager without a size check, nothing is added, and no device
	 * admin callback follows.
	 */
	public void handleBundleUninstalled(Bundle bundle){
		StateChange<ConfigurationInfo, DeviceConfiguration> stateChange = null;
		synchronized (lock) {
			if (isClosed) {
				if (Log.hasDebugConfiguration()) {
					Log.debugConfiguration("DA Config is stopped. The removed bundle with symbolic name '"
						+ bundle.getSymbolicName() + "' and version '" + bundle.getVersion() + "' will not be processed", null);
				}
				return;
			}
			
			try{
				stateChange = handler.remove(bundle);
			} catch (MetadataException ex) {
				Log.warningManifest("Header metadata was in wrong format", ex);
				return;
			}
			if (stateChange == null) {
				return;
			}
			
			List<DeviceConfiguration> removedDeviceConfigurations = configManager.removeDeviceConfigurations(stateChange.getItemsChangeState().getRemovedUIDs());
			persistConfigurationsAndBundleInfos(null, removedDeviceConfigurations, stateChange.getBundleInfoChangeState());
		}
	
	}

	/**
	 * Receives every bundle the context knows, and only the resolved ones reach handler.start; the
	 * filtering runs before the lock is taken. A failure in start leaves stateChange null, so
	 * nothing is changed or notified.
	 */
	public void handleBundlesInitially(Bundle[] bundles) {
		Set<ConfigurationInfo> addedConfigInfos = null;
		Set<ConfigurationInfo> updatedConfigInfos = null;
		Set<ConfigurationInfo> removedConfigInfos = null;
		StateChange<ConfigurationInfo, DeviceConfiguration> stateChange = null;
		
		ArrayList<Bundle> resolvedBundles = getResolvedBundles(bundles);
		synchronized (lock){
			try {
				stateChange = handler.start(resolvedBundles);
			} catch (MetadataException ex) {
				Log.warningManifest("Header metadata was in wrong format", ex);
			} catch (Throwable t) {
				Log.warningConfiguration("Error occurred while extracting information from the bundle", t);
			}
			
			if (stateChange == null) {
				return;
			}
			
			ItemsStateChange<ConfigurationInfo, DeviceConfiguration> itemsStateChange = stateChange.getItemsChangeState();
			addedConfigInfos = new HashSet<ConfigurationInfo>();
			updatedConfigInfos = new HashSet<ConfigurationInfo>();
			removedConfigInfos = itemsStateChange.getRemovedUIDs();
			// Configurations are registered in memory and the changes are persisted; removals come
			// first, as in handleBundle.
			List<DeviceConfiguration> removedDeviceConfigurations = null;
			if (removedConfigInfos.size() > 0) {
				removedDeviceConfigurations = configManager.removeDeviceConfigurations(removedConfigInfos);
			}
			List<DeviceConfiguration> addedDeviceConfigurations = configManager.addDeviceConfigurations(itemsStateChange, addedConfigInfos, updatedConfigInfos);
			persistConfigurationsAndBundleInfos(addedDeviceConfigurations, removedDeviceConfigurations, stateChange.getBundleInfoChangeState());

		}
		configManager.notifyDeviceAdminCallback(addedConfigInfos, updatedConfigInfos);
	}

	/**
	 * Persists the bundle info changes, deletes the removed device configurations
	 * and then stores the added ones, unless the storage is closed.
	 */
	private void persistConfigurationsAndBundleInfos(List<DeviceConfiguration> addedDeviceConfigurations, List<DeviceConfiguration> removedDeviceConfigurations, BundleInfosStateChange<ConfigurationInfo> bundleInfosChangeState) {
		synchronized(dbLock){
			if (storage.isClosed()) {
				// the storage is stopped
				return;
			}
			Persister<ConfigurationInfo> persister = handler.getPersister();
			// Without a persister the bundle-info bookkeeping is skipped, but configurations are
			// still deleted and stored below.
			if (persister != null) {
				Set<BundleInfo<ConfigurationInfo>> updatedBundleInfos = bundleInfosChangeState.getUpdatedBundleInfos();
				if (updatedBundleInfos != null) {
					Iterator<BundleInfo<ConfigurationInfo>> iterator = updatedBundleInfos.iterator();
					while (iterator.hasNext()) {
						persister.removeUID(iterator.next(), null, null);
					}
				}
				Set<BundleInfo<ConfigurationInfo>> removedBundleInfos = bundleInfosChangeState.getRemovedBundleInfos();
				if (removedBundleInfos != null) {
					Iterator<BundleInfo<ConfigurationInfo>> iterator = removedBundleInfos.iterator();
					while (iterator.hasNext()) {
						persister.removeBundleInfo(iterator.next());
					}
				}
				// Added infos are stored last: an updated bundle keeps its id, so its new info must
				// follow the removal of its old one.
				Set<BundleInfo<ConfigurationInfo>> addedBundleInfos = bundleInfosChangeState.getAddedBundleInfos();
				if (addedBundleInfos != null) {
					Iterator<BundleInfo<ConfigurationInfo>> iterator = addedBundleInfos.iterator();
					while (iterator.hasNext()) {
						persister.storeBundleInfo(iterator.next());
					}
				}
			}
			// Deletions come before stores, so where a re-parsed file reuses UIDs, the new records
			// are written after the old ones are deleted.
			if (removedDeviceConfigurations != null) {
				storage.deleteDeviceConfigurations(removedDeviceConfigurations);
			}
			
			if (addedDeviceConfigurations != null) {
				storage.storeDeviceConfigurations(addedDeviceConfigurations);
			}
		}
		
	}
	
	/**
	 * Keeps, in array order, the bundles whose state falls in MASK_RESOLVED; the list is sized for
	 * the case where every bundle passes.
	 */
	private static ArrayList<Bundle> getResolvedBundles(Bundle[] bundles) {
		ArrayList<Bundle> retval = new ArrayList<Bundle>(bundles.length);
		int size = bundles.length;
		for (int i = 0; i < size; i++) {
			int state = bundles[i].getState();
			if ((state & MASK_RESOLVED) > 0) {
				retval.add(bundles[i]);
			}
		}
		
		return retval;
	}

	/**
	 * Keeps the cached configuration only when its version is strictly higher. Cached 1.2.0
	 * against new 1.1.0 gives CACHED, while equal versions, 1.2.0 against 1.2.0, give NEWLY_ADDED.
	 */
	@Override
	public ResolutionStatus resolve(ConfigurationInfo cachedUID, DeviceConfiguration newlyAdded) {
		Version cachedVersion = cachedUID.getVersion();
		Version newlyAddedVersion = newlyAdded.getInfo().getVersion();
		if (cachedVersion.compareTo(newlyAddedVersion) > 0) {
			return ResolutionStatus.CACHED;
		}
		
		return ResolutionStatus.NEWLY_ADDED;
	}

	/**
	 * A configuration's ConfigurationInfo serves as its UID and also carries the version that
	 * resolve compares.
	 */
	@Override
	public ConfigurationInfo getUID(DeviceConfiguration item) {
		return item.getInfo();
	}
	
}
