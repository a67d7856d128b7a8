/*
 * Persists automation rules as PersistableRule entries under {RULE_VENDORS_STORAGE, key} in the
 * database supplied by AutomationStorageService. PersistableRule is itself a Rule, so get and
 * getValues return the filled wrapper directly instead of unwrapping it as the module type and
 * template storages do. A null database makes writes no-ops and reads null or empty, and
 * IOExceptions are logged and swallowed.
 */
package com.zalnoren.mbs.impl.services.automation.storage;

import com.zalnoren.mbs.impl.services.automation.storage.util.PersistableRule;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.core.storage.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RulesStorage implements Storage<Rule> {
	/**
	 * Entries live under RULE_VENDORS_STORAGE, while RULES_STORAGE is the prefix that
	 * VendorStorage uses and appears here only in a log message.
	 */
	private static final String[] PATH = { AutomationStorageService.RULE_VENDORS_STORAGE, null };
	private final AutomationStorageService automationStorageService;
	private final Logger log;

	public RulesStorage(AutomationStorageService automationStorageService) {
		this.automationStorageService = automationStorageService;
		log = LoggerFactory.getLogger(getClass());
	}

	@Override
	public Rule put(String key, Rule rule) {
		PersistableRule pRule = new PersistableRule(rule);

		DB db = automationStorageService.getDB();
		if (db != null) {
			try {
				String[] path = { PATH[0], key };
				db.setValue(path, pRule, (byte) 20);
			} catch (IOException e) {
				log.error("The rule: {} can't be stored!", key, e);
				return null;
			}
		}
		// Returns the caller's rule rather than the wrapper, even when db is null and nothing was
		// stored.
		return rule;
	}

	@Override
	public Rule remove(String key) {
		// Reading first lets remove return the deleted rule; a failed delete returns null.
		Rule rule = get(key);

		DB db = automationStorageService.getDB();
		if (db != null) {
			try {
				String[] path = { PATH[0], key };
				db.delete(path);
			} catch (IOException e) {
				log.error("Removing the rule: {} fails!", key, e);
				return null;
			}
		}

		return rule;
	}

	@Override
	public Rule get(String key) {
		// The wrapper built from the key is the object returned, and getValue fills it in place.
		PersistableRule rule = new PersistableRule(key);

		DB db = automationStorageService.getDB();
		if (db != null) {
			try {
				String[] path = { PATH[0], key };
				db.getValue(path, rule);
			} catch (IOException e) {
				log.error("Getting the rule: {} fails!", key, e);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		
		return rule;
	}

	@Override
	public Collection<String> getKeys() {
		Collection<String> result = new HashSet<String>();
		DB db = automationStorageService.getDB();
		if (db != null) {
			String[] path = { PATH[0], null };
			try {
				String[] keys = db.list(path, (byte) 1);
				for (int i = 0; i < keys.length; i++) {
					result.add(keys[i]);
				}
			} catch (IOException e) {
				log.error("Getting keys of \"{}\" storage fails!", AutomationStorageService.RULES_STORAGE, e);
			}
		}
		
		return result;
	}

	@Override
	public Collection<Rule> getValues() {
		Collection<Rule> result = new HashSet<Rule>(20);		
		
		DB db = automationStorageService.getDB();
		if (db != null) {			
			PersistableRule rule = null;
			try {
				// getKeys asks for the database again, so a database that becomes null in between
				// yields no keys and an empty result.
				Collection<String> keys = getKeys();
				for (String key : keys) {
					String[] path = { PATH[0], key };
					rule = new PersistableRule(key);
					// The inner catch skips only entries whose getValue throws
					// IllegalArgumentException and continues with the next key; an IOException
					// ends the whole loop.
					try {
						db.getValue(path, rule);
						result.add(rule);
					} catch(IllegalArgumentException e) {				
					}
					
				}
			} catch (IOException e) {
				log.error("Getting rules fails!", e);
			}
		}		

		return result;
	}

	@Override
	public boolean containsKey(String key) {
		// Lists all keys on every call rather than looking up the one path.
		return getKeys().contains(key);
	}
}
