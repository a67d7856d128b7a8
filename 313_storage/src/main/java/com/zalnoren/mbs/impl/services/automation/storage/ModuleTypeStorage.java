/*
 * Stores automation module types in the database supplied by AutomationStorageService, each
 * wrapped in a PersistableModuleType and written under {MODULETYPE_STORAGE, key}. Reads create a
 * wrapper from the key, let db.getValue fill it in place, and then take the module type out of it.
 * With a null database, writes and deletes do nothing and reads give null or empty results.
 * IOExceptions are logged rather than thrown.
 */
package com.zalnoren.mbs.impl.services.automation.storage;

import com.zalnoren.mbs.impl.services.automation.storage.util.PersistableModuleType;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.smarthome.automation.type.ModuleType;
import org.eclipse.smarthome.core.storage.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleTypeStorage implements Storage<ModuleType> {
	/**
	 * Only element 0 is used; each method declares its own local array that hides this field, and
	 * reaches the field through this.path.
	 */
	private final String[] path = { AutomationStorageService.MODULETYPE_STORAGE, null };
	private final AutomationStorageService automationStorageService;
	private final Logger log;

	public ModuleTypeStorage(AutomationStorageService automationStorageService) {
		this.automationStorageService = automationStorageService;
		log = LoggerFactory.getLogger(getClass());
	}

	@Override
	public ModuleType put(String key, ModuleType moduleType) {
		PersistableModuleType<ModuleType> pModuleType = new PersistableModuleType<ModuleType>(moduleType);

		DB db = automationStorageService.getDB();
		if (db != null) {
			try {
				String[] path = { this.path[0], key };
				db.setValue(path, pModuleType, (byte) 20);
			} catch (IOException e) {
				log.error("The module type: {} can't be stored!", key, e);
				return null;
			}
		}
		// Returns the module type as held by the wrapper rather than the argument, and returns it
		// even when db is null and nothing was written.
		return pModuleType.getModuleType();
	}

	@Override
	public ModuleType remove(String key) {
		// Read before the delete so the removed value can be returned; this means one extra
		// database lookup. A failed delete returns null instead.
		ModuleType pModuleType = get(key);

		DB db = automationStorageService.getDB();
		if (db != null) {
			try {
				String[] path = { this.path[0], key };
				db.delete(path);
			} catch (IOException e) {
				log.error("Removing the module type: {} fails!", key, e);
				return null;
			}
		}

		return pModuleType;
	}

	@Override
	public ModuleType get(String key) {
		// The wrapper is built from the key, and getValue fills it in place.
		PersistableModuleType<ModuleType> pModuleType = new PersistableModuleType<ModuleType>(key);

		DB db = automationStorageService.getDB();
		if (db != null) {
			try {
				String[] path = { this.path[0], key };
				db.getValue(path, pModuleType);
			} catch (IOException e) {
				log.error("Getting the module type: {} fails!", key, e);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		
		return pModuleType.getModuleType();
	}

	@Override
	public Collection<String> getKeys() {
		Collection<String> result = new HashSet<String>();
		DB db = automationStorageService.getDB();
		if (db != null) {
			String[] path = { this.path[0], null };
			try {
				// Keys are gathered into a HashSet, so their order is not kept.
				String[] keys = db.list(path, (byte) 1);
				for (int i = 0; i < keys.length; i++) {
					result.add(keys[i]);
				}
			} catch (IOException e) {
				log.error("Getting keys of \"{}\" storage fails!", AutomationStorageService.MODULETYPE_STORAGE, e);
			} 
		}
		
		return result;
	}

	@Override
	public Collection<ModuleType> getValues() {
		Collection<ModuleType> result = new HashSet<ModuleType>(20);		
		
		DB db = automationStorageService.getDB();
		if (db != null) {			
			PersistableModuleType<ModuleType> moduleType = null;
			try {
				// Each key costs its own getValue. An IOException on one key ends the loop and
				// returns the types read up to that point.
				Collection<String> keys = getKeys();
				for (String key : keys) {
					String[] path = { this.path[0], key };
					moduleType = new PersistableModuleType<ModuleType>(key);
					db.getValue(path, moduleType);					
					result.add(moduleType.getModuleType());
				}
			} catch (IOException e) {
				log.error("Getting module types fails!", e);
			}
		}		

		return result;
	}

	@Override
	public boolean containsKey(String key) {
		return getKeys().contains(key);
	}
}
