/*
 * Persists one Boolean flag per rule key in the database supplied by AutomationStorageService,
 * each under the two-part path {DISABLED_RULES_STORAGE, key}. Every method asks for the database
 * again, and when it is null the class acts as an empty store: put, remove and get return null and
 * the collections come back empty. IOExceptions are logged and swallowed, so callers get null or a
 * partial result instead of an exception.
 */
package com.zalnoren.mbs.impl.services.automation.storage;

import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.smarthome.core.storage.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisabledRulesStorage implements Storage<Boolean> {
	/**
	 * Only the first element is read; each method builds a fresh array with the key in the second
	 * slot, so this shared array is never changed.
	 */
	private static final String[] PATH = { AutomationStorageService.DISABLED_RULES_STORAGE, null };
	private final AutomationStorageService automationStorageService;
	private final Logger log;

	public DisabledRulesStorage(AutomationStorageService automationStorageService) {
		this.automationStorageService = automationStorageService;
		log = LoggerFactory.getLogger(getClass());
	}

	@Override
	public Boolean put(String key, Boolean value) {
		Boolean res = null;

		DB db = automationStorageService.getDB();
		if (db != null) {
			try {
				String[] path = { PATH[0], key };
				// The old flag is read before the write so put can hand back the earlier value.
				res = (Boolean) db.getValue(path);
				db.setValue(path, value, (byte) 10);
			} catch (IOException e) {
				log.error("The disabled rule: {} status can't be stored!", key, e);
				// A failed write returns null even though the old value was already read.
				return null;
			}
		}

		return res;
	}

	@Override
	public Boolean remove(String key) {
		Boolean res = null;

		DB db = automationStorageService.getDB();
		if (db != null) {
			try {
				String[] path = { PATH[0], key };
				// The value is read before the delete so remove can return what was removed.
				res = (Boolean) db.getValue(path);
				db.delete(path);
			} catch (IOException e) {
				log.error("Removing the disabled rule: {} fails!", key, e);
			}
		}

		return res;
	}

	@Override
	public Boolean get(String key) {
		Boolean res = null;

		DB db = automationStorageService.getDB();
		if (db != null) {
			try {
				String[] path = { PATH[0], key };
				// An IllegalArgumentException from getValue is swallowed and leaves res null, the
				// same answer as when db is null.
				res = (Boolean) db.getValue(path);
			} catch (IllegalArgumentException e) {
			} catch (IOException e) {
				log.error("Getting the disabled rule: {} fails!", key, e);
			}
		}

		return res;
	}

	@Override
	public Collection<String> getKeys() {
		Collection<String> result = new HashSet<String>();
		DB db = automationStorageService.getDB();
		if (db != null) {
			String[] path = { PATH[0], null };
			try {
				// Entries are copied into a HashSet, so any duplicates collapse and order is lost.
				String[] keys = db.list(path, (byte) 1);
				for (int i = 0; i < keys.length; i++) {
					result.add(keys[i]);
				}
			} catch (IOException e) {
				log.error("Getting keys of \"{}\" storage fails!", AutomationStorageService.DISABLED_RULES_STORAGE, e);
			}
		}
		
		return result;
	}

	@Override
	public Collection<Boolean> getValues() {
		// As a set of Boolean this holds at most two elements: three rules all stored as true give
		// just {true}.
		Collection<Boolean> result = new HashSet<Boolean>(20);		
		
		DB db = automationStorageService.getDB();
		if (db != null) {			
			try {
				// getKeys fetches the database again; an IllegalArgumentException on any key ends
				// the loop and returns only the values read so far.
				Collection<String> keys = getKeys();
				Boolean disabledRule;
				for (String key : keys) {
					String[] path = { PATH[0], key };
					disabledRule = (Boolean) db.getValue(path);
					result.add(disabledRule);
				}
			} catch (IllegalArgumentException e) {
				
			} catch (IOException e) {
				log.error("Getting disabled rules fails!", e);
			}
		}

		return result;
	}

	@Override
	public boolean containsKey(String key) {
		// Lists every key from the database on each call, so the cost grows with the number of
		// stored rules.
		return getKeys().contains(key);
	}
}
