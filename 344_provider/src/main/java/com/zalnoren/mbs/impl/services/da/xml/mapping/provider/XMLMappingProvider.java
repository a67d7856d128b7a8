/*
 * Keeps XML mappings in two maps guarded by a lock object supplied by the caller, so that only
 * mappings whose script languages are all available can be turned into targets by create and are
 * handed to the registry. Mappings enter through addMappings and leave through removeMappings.
 * They move between the maps when moveToActiveMappings or moveToInactiveMappings reports that a
 * language appeared or disappeared. The constructor registers the service and opens the tracker
 * straight away. stop undoes both and clears the maps, after which the language callbacks return
 * without doing anything.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider;

import com.zalnoren.mbs.impl.services.da.mapping.MappingInfo;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingProvider;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingSource;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingTarget;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.ScriptEngineHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * Represents the implementation of the mapping provider for XML mappings.
 */
public class XMLMappingProvider implements MappingProvider {
	/** Handler for scripting */
	private ScriptEngineHandler					scriptEngineHandler;
	/** Contains XML mappings with all used scripting languages available */
	private Map<String, XMLMappingDataActivity>	activeMappings;
	/** Contains XML mappings that have at least one used scripting language unavailable */
	private Map<String, XMLMappingDataActivity>	inactiveMappings;
	/** Registers the mapping provider service and its properties */
	private MappingRegistry						registry;
	/** Caches property values */
	private PropertyCache						propertyCache;
	/** Lock object */
	private Object								lock;
	/**
	 * Set by stop under the lock and read by both language callbacks, so a notification arriving
	 * after shutdown cannot refill the cleared maps.
	 */
	private boolean								isStopped;

	/**
	 * The maps, handler and cache are all created before start runs, because start hands the
	 * active map to the registry and opens the tracker.
	 */
	public XMLMappingProvider(MappingRegistry registry, BundleContext bc, SecurityImpl security, Object lock) {
		isStopped = false;
		this.registry = registry;
		this.lock = lock;
		scriptEngineHandler = new ScriptEngineHandler(bc, security, this);
		activeMappings = new HashMap<String, XMLMappingDataActivity>();
		inactiveMappings = new HashMap<String, XMLMappingDataActivity>();
		propertyCache = new PropertyCache();

		start();
	}

	private void start() {
		// The service is registered before the tracker opens, with the active map as it stands;
		// when called from the constructor both maps are still empty.
		registry.registerService(activeMappings, this);
		scriptEngineHandler.openTracker();
	}

	/**
	 * Stops the mapping provider.
	 */
	public void stop() {
		// Runs under the same lock as create, getMapping and the language callbacks, so none of
		// them sees half-cleared maps. isStopped is set first, so a callback blocked on the lock
		// returns as soon as it gets in.
		synchronized (lock) {
			isStopped = true;
			scriptEngineHandler.closeTracker();
			registry.unregisterService();
			activeMappings.clear();
			inactiveMappings.clear();
		}
	}

	public MappingTarget create(MappingSource mappingSource) {
		String mappingUID = mappingSource.getMappingUID();
		if (Log.hasDebugMappingProvider()) {
			Log.debugMappingProvider("Creating XML Mapping " + mappingUID);
		}
		XMLMappingTarget mappingTarget = null;
		synchronized (lock) {
			XMLMappingDataActivity xmlMappingDataActivity = activeMappings.get(mappingUID);
			// A UID that is unknown, or whose mapping still waits for a script language, yields
			// null rather than a target.
			if (xmlMappingDataActivity == null) {
				return null;
			}
			// Each call builds a new target, which reaches the shared property cache through the
			// back reference to this provider.
			mappingTarget = new XMLMappingTarget(this, xmlMappingDataActivity.getXMLMappingData(), mappingSource);
		}
		return mappingTarget;
	}

	public MappingInfo getMapping(String mappingUID) {
		MappingInfo info = null;
		synchronized (lock) {
			XMLMappingDataActivity xmlMappingDataActivity = activeMappings.get(mappingUID);
			info = xmlMappingDataActivity != null ? xmlMappingDataActivity.getXMLMappingData().getMappingInfo()
					: null;
		}
		return info;
	}

	/**
	 * Adds to mapping provider information for used mapping from Property XML
	 * Devices descriptions.
	 * 
	 * @param mappingData collection with Property XML Devices descriptions
	 */
	public void addMappings(Collection<XMLMappingData> mappingData) {
		addInnerMappings(mappingData);
		// The registration is refreshed even when the collection was empty or every added mapping
		// went inactive.
		updateRegistrationProperty();
	}

	private void addInnerMappings(Collection<XMLMappingData> mappingData) {
		if (mappingData.isEmpty()) {
			return;
		}

		for (XMLMappingData mapping : mappingData) {
			addMapping(mapping);
		}
	}

	private void addMapping(XMLMappingData mappingData) {
		if (Log.hasDebugMappingProvider()) {
			Log.debugMappingProvider("Mapping UID : " + mappingData.getUID() + "\n| "
					+ "Target Device Item Name : " + mappingData.getMappingTargetInfo().getClassName() + "\n| "
					+ "Source Device Item Name : " + mappingData.getMappingSourceInfo().getClassName());
		}
		// A mapping that lists no script languages is active at once and keeps no availability
		// flags.
		List<String> scripLanguages = mappingData.getScriptLanguages();
		if (scripLanguages.isEmpty()) {
			activeMappings.put(mappingData.getUID(), new XMLMappingDataActivity(mappingData, null));
			return;
		}

		Set<String> allAvailableScriptLanguages = scriptEngineHandler.getAvailableScriptLanguages();
		// One flag per listed language, so flag i belongs to the language at position i of the
		// list. The move methods rely on this when they look a language up with indexOf.
		boolean[] availableScriptLanguages = new boolean[scripLanguages.size()];
		XMLMappingDataActivity xmlMappingDataActivity = new XMLMappingDataActivity(mappingData,
				availableScriptLanguages);
		// Example: languages [a, b] with only a available gives flags [true, false], and the
		// mapping waits in the inactive map until b is reported.
		if (isActive(scripLanguages, allAvailableScriptLanguages, availableScriptLanguages)) {
			activeMappings.put(mappingData.getUID(), xmlMappingDataActivity);
		} else {
			inactiveMappings.put(mappingData.getUID(), xmlMappingDataActivity);
		}
	}

	private static boolean isActive(List<String> scriptLanguages, Set<String> allAvailableScriptLanguages,
			boolean[] availableScriptLanguages) {
		// With no language available at all, every flag stays false and the mapping is inactive.
		if (allAvailableScriptLanguages.isEmpty()) {
			return false;
		}
		int length = availableScriptLanguages.length;
		boolean isActive = true;
		// The loop does not stop at the first missing language, so every available language is
		// flagged now and only the missing ones depend on later notifications.
		for (int i = 0; i < length; i++) {
			if (allAvailableScriptLanguages.contains(scriptLanguages.get(i))) {
				availableScriptLanguages[i] = true;
			} else {
				isActive = false;
			}
		}
		return isActive;
	}

	/**
	 * Removes mappings with given UIDs from mapping provider.
	 * 
	 * @param mappingUIDs UIDs of mappings to be removed
	 */
	public void removeMappings(Set<String> mappingUIDs) {
		removeMappingsInner(mappingUIDs);
		updateRegistrationProperty();
	}

	private void removeMappingsInner(Set<String> mappingUIDs) {
		if (mappingUIDs.isEmpty()) {
			return;
		}
		if (Log.hasDebugMappingProvider()) {
			Log.debugMappingProvider("Mappings with following UIDs will be removed " + mappingUIDs);
		}
		// Each UID is removed from the active map first, and from the inactive map only if it was
		// not active; unknown UIDs are ignored.
		for (String uid : mappingUIDs) {
			if (activeMappings.remove(uid) == null) {
				inactiveMappings.remove(uid);
			}
		}
	}

	private void updateRegistrationProperty() {
		// Only the active map is passed, so inactive mappings never appear in the registration.
		registry.updateRegistrationProperty(activeMappings);
	}

	/**
	 * @return handler for scripting
	 */
	public ScriptEngineHandler getScriptEngineHandler() {
		return scriptEngineHandler;
	}

	/**
	 * @return property value caching supporter
	 */
	public PropertyCache getPropertyCache() {
		return propertyCache;
	}

	/**
	 * Notifies information property mapping provider that a scripting language
	 * is available.
	 * 
	 * @param scriptLanguage available scripting language
	 */
	public void moveToActiveMappings(String scriptLanguage) {
		boolean isChangeMappingState = false;
		synchronized (lock) {
			if (isStopped) {
				if (Log.hasDebugMappingProvider()) {
					Log.debugMappingProvider("DA Core is stopped. XML Mappings objects for scripting language '"
							+ scriptLanguage + "' will not be set as active");
				}
				return;
			}
			// An explicit iterator is used because matching entries are removed from the map while
			// it is walked, which it.remove allows without a ConcurrentModificationException.
			for (Iterator<Map.Entry<String, XMLMappingDataActivity>> it = inactiveMappings.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, XMLMappingDataActivity> entry = it.next();
				XMLMappingDataActivity xmlMappingDataActivity = entry.getValue();
				// indexOf flags only the first position of the language in the list.
				int index = xmlMappingDataActivity.getScriptLanguages().indexOf(scriptLanguage);
				if (index != -1) {
					xmlMappingDataActivity.markAsActive(index);
					// A mapping that still lacks another language keeps the new flag and stays
					// inactive.
					if (xmlMappingDataActivity.areAllScriptLanguagesAvailable()) {
						activeMappings.put(entry.getKey(), xmlMappingDataActivity);
						it.remove();
						isChangeMappingState = true;
					}
				}
			}
		}
		// The registry is updated outside the lock, and only when at least one mapping actually
		// moved.
		if (isChangeMappingState) {
			updateRegistrationProperty();
		}
	}

	/**
	 * Notifies information property mapping provider that scripting language is
	 * unavailable.
	 * 
	 * @param scriptLanguage unavailable scripting language
	 */
	public void moveToInactiveMappings(String scriptLanguage) {
		boolean isChangeMappingState = false;
		synchronized (lock) {
			if (isStopped) {
				if (Log.hasDebugMappingProvider()) {
					Log.debugMappingProvider("DA Core is stopped. XML Mappings objects for scripting language '"
							+ scriptLanguage + "' will not be set as unactive");
				}
				return;
			}
			// This loop runs before any moves, so it touches only mappings that were already
			// inactive; clearing their flag means a later moveToActiveMappings sees the language
			// as missing again.
			for (XMLMappingDataActivity mappingDataActivity : inactiveMappings.values()) {
				int index = mappingDataActivity.getScriptLanguages().indexOf(scriptLanguage);
				if (index != -1) {
					mappingDataActivity.markAsInactive(index);
				}
			}
			for (Iterator<Map.Entry<String, XMLMappingDataActivity>> it = activeMappings.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, XMLMappingDataActivity> entry = it.next();
				XMLMappingDataActivity xmlMappingDataActivity = entry.getValue();
				int index = xmlMappingDataActivity.getScriptLanguages().indexOf(scriptLanguage);
				// One missing language is enough to deactivate a mapping. Example: flags [true,
				// true] for [a, b] and b disappearing gives [true, false], and the mapping moves
				// to the inactive map.
				if (index != -1) {
					xmlMappingDataActivity.markAsInactive(index);
					inactiveMappings.put(entry.getKey(), xmlMappingDataActivity);
					it.remove();
					isChangeMappingState = true;
				}
			}
		}
		if (isChangeMappingState) {
			updateRegistrationProperty();
		}
	}
}
