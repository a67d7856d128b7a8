/*
 * Turns bundle lifecycle changes into updates of the XMLMappingProvider. A generic bundle handler,
 * configured with the mapping manifest header and with this class as identifier, parses each
 * bundle and reports which mappings were added, updated or removed, and those results are pushed
 * to the provider. start loads the initial bundle set, the handle methods process later changes,
 * and stop halts the handler and the provider. Processing runs under one lock so provider updates
 * from different bundles do not interleave, and once stopped, further bundle changes are logged at
 * debug level and dropped.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.bundle.handling;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleHandler;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.Identifier;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ItemsStateChange;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.MetadataException;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.StateChange;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl.BundleHandlerFactory;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.Log;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.XMLMappingProvider;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.parser.MappingParserWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

public class MappingBundleManager implements Identifier<String, XMLMappingData>{

	/**
	 * Guards handler calls, provider updates and the isStopped check in start and the handle
	 * methods.
	 */
	private Object lock = new Object();
	private BundleHandler<String, XMLMappingData> handler;
	private XMLMappingProvider provider;
	/**
	 * Set by stop; checked by handleBundle and handleBundleUninstalled but not by start.
	 */
	private boolean isStopped;

	public MappingBundleManager(final XMLMappingProvider mappingProvider) {
		provider = mappingProvider;
		// The handler reads the DAMapping header using the name and version keys, parses with the
		// shared MappingParserWrapper, and uses getUID below to key each parsed XMLMappingData.
		handler = BundleHandlerFactory.<String, XMLMappingData>create()
									.metadata(ManifestConstants.HEADER_MAPPING, ManifestConstants.NAME, ManifestConstants.VERSION)
									.iterableParser(MappingParserWrapper.getInstance(), this)
									.logger(Log.getLogger())
									.build();
	}
	
	@Override
	public String getUID(final XMLMappingData mapping) {
		return mapping.getUID();
	}
	
	public void stop() {
		isStopped = true;
		handler.stop();
		provider.stop();
	}
	
	public void handleBundleAdded(final Bundle bundle) {
		handleBundle(bundle, true);
	}
	
	public void handleBundleUpdated(final Bundle bundle) {
		handleBundle(bundle, false);
	}
	
	/**
	 * isAdded picks handler.add for new bundles and handler.update otherwise, so one path serves
	 * both events.
	 */
	private void handleBundle(final Bundle bundle, final boolean isAdded) {
		StateChange<String, XMLMappingData> stateChange = null;
		
		synchronized (lock) {
			if (isStopped) {
				if (Log.hasDebugMappingProvider()) {
					Log.debugMappingProvider("DA Core is stopped. The " + (isAdded ? "added" : "updated") + " bundle with symbolic name '" + bundle.getSymbolicName() +
							"' and version '" + bundle.getVersion() + "' will not be processed", null);
				}				
				return;
			}
			
			// Parse failures are logged as warnings and leave stateChange null, which ends the
			// call without touching the provider.
			try {
				stateChange = isAdded ? handler.add(bundle) : handler.update(bundle);
			} catch (final MetadataException ex) {
				Log.warningMappingProvider("Mapping manifest header " + ManifestConstants.HEADER_MAPPING + " is in invalid format", ex);
			} catch (final Throwable t) {
				Log.warningMappingProvider("Exception occurred while handling resource bundle '" + bundle.getSymbolicName() + '\'', t);
			}
			
			if (stateChange == null) {
				return;
			}
			
			final ItemsStateChange<String, XMLMappingData> itemsStateChange = stateChange.getItemsChangeState();
			final Map<String, XMLMappingData> allMappings = itemsStateChange.getAddedItems();
			// Added and updated items are merged into one map, so updated mappings are re-added by
			// UID; putAll writes into the map returned by getAddedItems. For example, added {a}
			// and updated {b} give addMappings(a, b), followed by removeMappings for any dropped
			// UIDs.
			allMappings.putAll(itemsStateChange.getUpdatedItems());
			
			provider.addMappings(allMappings.values());
			provider.removeMappings(itemsStateChange.getRemovedUIDs());
		}
	}

	public void handleBundleUninstalled(final Bundle bundle) {
		StateChange<String, XMLMappingData> stateChange = null;
		
		synchronized (lock) {
			if (isStopped) {
				if (Log.hasDebugMappingProvider()) {
					Log.debugMappingProvider("DA Core is stopped. The removed bundle with symbolic name '" + bundle.getSymbolicName() + "' and version '" + bundle.getVersion() + "' will not be processed", null);
				}
				return;
			}
			
			try {
				stateChange = handler.remove(bundle);
			} catch (final MetadataException ex) {
				Log.warningMappingProvider("Mapping manifest header " + ManifestConstants.HEADER_MAPPING + " is in invalid format", ex);
			} catch (final Throwable t) {
				Log.warningMappingProvider("Exception occurred while handling resource bundle '" + bundle.getSymbolicName() + '\'', t);
			}
			
			if (stateChange == null) {
				return;
			}
			
			final ItemsStateChange<String, XMLMappingData> itemsStateChange = stateChange.getItemsChangeState();
			final Set<String> removedUIDs = itemsStateChange.getRemovedUIDs();
			// Removed UIDs are checked for null here, unlike in handleBundle and start.
			if (removedUIDs != null) {			
				provider.removeMappings(removedUIDs);
			}
			
			// The bundle's script engine is dropped after its mappings, but only when the handler
			// produced a state change.
			provider.getScriptEngineHandler().removeScriptEngine(bundle);
		}
	}

	public void start(final List<Bundle> installedBundles) {
		StateChange<String, XMLMappingData> stateChange = null;
		
		synchronized (lock) {
			try {
				// Builds the initial state from the whole bundle list in one handler call; a
				// failure logs the list and leaves the provider unchanged.
				stateChange = handler.start(installedBundles);
			} catch (final MetadataException ex) {
				Log.warningMappingProvider("Mapping manifest header " + ManifestConstants.HEADER_MAPPING + " is in invalid format", ex);
			} catch (final Throwable t) {
				Log.warningMappingProvider("Exception occurred while handling resource bundles " + installedBundles, t);
			}
			
			if (stateChange == null) {
				return;
			}
			
			final ItemsStateChange<String, XMLMappingData> itemsStateChange = stateChange.getItemsChangeState();
			final Map<String, XMLMappingData> allMappings = itemsStateChange.getAddedItems();
			allMappings.putAll(itemsStateChange.getUpdatedItems());
			
			provider.addMappings(allMappings.values());
			provider.removeMappings(itemsStateChange.getRemovedUIDs());
		}
	}
}
