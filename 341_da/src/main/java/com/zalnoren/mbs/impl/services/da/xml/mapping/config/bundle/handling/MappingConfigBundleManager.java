package com.zalnoren.mbs.impl.services.da.xml.mapping.config.bundle.handling;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleHandler;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.Identifier;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ItemsStateChange;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.MetadataException;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.StateChange;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl.BundleHandlerFactory;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.Log;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.MappingConfigurationManager;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.data.Adapter;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.data.MappingConfiguratorImpl;
import com.zalnoren.mbs.impl.services.da.xml.mapping.config.parser.MappingConfigParserWrapper;

import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * This class manage mapping configuration bundles. Every
 * mapping configuration bundles must be in the similar format.
 */
public class MappingConfigBundleManager implements Identifier<Adapter, MappingConfiguratorImpl> {
	/** Mapping configuration manager.*/
	private MappingConfigurationManager manager;
	
	/** Mapping configuration BundleManager from Bundle Handling API.*/
	private BundleHandler<Adapter, MappingConfiguratorImpl> handler;
	
	/** Counter. Used to assign unique identifier to the each added mapping configuration.
	 * Each mapping configuration must have unique identifier.*/
	private long uidCount;
	
	/** Whether processing is stopped or not.*/
	private boolean isStopped;

	/** Lock object.*/
	private Object lock = new Object();
	
	/**
	 * Create new instance.
	 * @param configManager Mapping configuration manager
	 */
	public MappingConfigBundleManager(MappingConfigurationManager configManager) {
		uidCount = 0;
		this.manager = configManager;
		// The handler is built with this object as its Identifier, so getUID below is called back
		// while a bundle is being parsed.
		handler = BundleHandlerFactory
			.<Adapter, MappingConfiguratorImpl>create()
			.metadata(	ManifestConstants.HEADER_CONFIG,
						ManifestConstants.NAME,
						ManifestConstants.VERSION)
			.parser(MappingConfigParserWrapper.getInstance(), this)
			.logger(Log.getLogger())
			.build();
	}
	
	/**
	 * Processes a newly added mapping configuration bundle:
	 * parse it and notify corresponding listeners.
	 * @param bundle Bundle that has been added to the OSGi platform
	 */
	public void handleBundleAdded(Bundle bundle) {
		handleBundle(bundle, true);
	}
	
	/**
	 * Processes updated mapping configuration bundle:
	 * parse it and notify corresponding listeners.
	 * @param bundle Updated bundle
	 */
	public void handleBundleUpdated(final Bundle bundle) {
		handleBundle(bundle, false);
	}
	
	/**
	 * Helper method supporting bundle additions and updates.
	 * 
	 * @param bundle Bundle to process.
	 * @param isAdded Whether we should notify that this bundle is added or updated.
	 */
	private void handleBundle(Bundle bundle, boolean isAdded) {
		StateChange<Adapter, MappingConfiguratorImpl> stateChange = null;
		synchronized(lock) {
			// Once stop has run, later bundle events are logged at debug level and dropped rather
			// than passed to a stopped handler.
			if (isStopped) {
				if (Log.hasDebugMappingConfig()) {
					Log.debugMappingConfig("DA Core is stopped. The " + (isAdded ? "added" 
							: "updated") + " bundle with symbolic name '" + bundle.getSymbolicName() + 
							"' and version '" + bundle.getVersion() + "' will not be processed", null);
				}
				return;
			}
			try {
				// A parse or handler failure is only logged; stateChange then stays null and the
				// method returns without touching the manager.
				stateChange = isAdded ? handler.add(bundle) : handler.update(bundle);
			} catch (MetadataException mde) {
				Log.warningMappingConfig("Mapping Config manifest header was in invalid format", mde);
			} catch (Throwable t) {
				Log.warningMappingConfig("Exception occurred while handling resource bundle", t);
			}
			
			if (stateChange == null)
			{
				return;
			}
			
			ItemsStateChange<Adapter, MappingConfiguratorImpl> itemsStateChange = stateChange.getItemsChangeState();
			// Added items are pushed before removed ones, so on update the new configurations are
			// registered before the old ones are withdrawn.
			manager.addMappingConfigs(itemsStateChange.getAddedItems());
			manager.removeMappingConfigs(itemsStateChange.getRemovedUIDs());
		}
	}
	
	/**
	 * Remove all internal items that the given bundle is providing. 
	 * 
	 * @param bundle Bundle that has been removed 
	 */
	public void handleBundleUninstalled(final Bundle bundle) {
		StateChange<Adapter, MappingConfiguratorImpl> stateChange = null;
		synchronized(lock) {
			if (isStopped) {
				if (Log.hasDebugMappingConfig()) {
					Log.debugMappingConfig("DA Core is stopped. The removed bundle with symbolic " +
							"name '" + bundle.getSymbolicName() + "' and version '" + bundle.getVersion() + 
							"' will not be processed", null);
				}
				return;
			}
			try {
				// Only removed UIDs are forwarded, since removing a bundle is not expected to add
				// configurations.
				stateChange = handler.remove(bundle);
			} catch (MetadataException mde) {
				Log.warningMappingConfig("Mapping manifest header was in invalid format", mde);
			} catch (Throwable t) {
				Log.warningMappingConfig("Exception occurred while handling resource bundle", t);
			}
			if (stateChange == null)
			{
				return;
			}
			ItemsStateChange<Adapter, MappingConfiguratorImpl> itemsStateChange = stateChange.getItemsChangeState();
			Set<Adapter> removed = itemsStateChange.getRemovedUIDs();
			manager.removeMappingConfigs(removed);
		}
	}
	
	/**
	 * Processes several bundles at once at module start time.
	 * @param installedBundles Collection of the mapping
	 * configuration bundles that are currently installed in the OSGi platform
	 */
	public void start(final List<Bundle> installedBundles) {
		StateChange<Adapter, MappingConfiguratorImpl> stateChange = null;
		// Unlike the event handlers, start does not check isStopped, so it processes the bundle
		// list even after stop has been called.
		synchronized(lock) {
			try {
				stateChange = handler.start(installedBundles);
			} catch (MetadataException mde) {
				Log.warningMappingConfig("Mapping manifest header was in invalid format", mde);
			} catch (Throwable t) {
				Log.warningMappingConfig("Exception occurred while handling resource bundle", t);
			}
			if (stateChange == null)
			{
				return;
			}
			ItemsStateChange<Adapter, MappingConfiguratorImpl> itemsStateChange = stateChange.getItemsChangeState();
			manager.addMappingConfigs(itemsStateChange.getAddedItems());
			manager.removeMappingConfigs(itemsStateChange.getRemovedUIDs());
		}
	}

	@Override
	public Adapter getUID(MappingConfiguratorImpl item) {
		// The counter is read and incremented without holding lock, so uniqueness relies on the
		// handler calling this only from within the locked add, update, remove or start paths; the
		// first UID is 0.
		return new Adapter(uidCount++, item.getAdapter());
	}
	
	/**
	 * Stop DA core.
	 */
	public void stop() {
		// The flag is set without holding lock, so a handler call already inside the lock may
		// still finish after stop begins.
		isStopped = true;
		handler.stop();
		manager.stop();
	}
}
