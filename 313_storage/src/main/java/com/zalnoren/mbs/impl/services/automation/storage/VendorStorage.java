/*
 * Maps a vendor key to a list of strings, stored as a PersistableVendor under {RULES_STORAGE, key}
 * in the database supplied by AutomationStorageService. get reads into an empty PersistableVendor
 * and returns its getProvidedObjects list. A null database makes writes no-ops and reads null or
 * empty, and IOExceptions are logged rather than thrown.
 */
package com.zalnoren.mbs.impl.services.automation.storage;

import com.zalnoren.mbs.impl.services.automation.storage.util.PersistableVendor;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.smarthome.core.storage.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendorStorage implements Storage<List<String>> {
	/**
	 * Uses RULES_STORAGE as the prefix, while RulesStorage keeps its entries under
	 * RULE_VENDORS_STORAGE.
	 */
	private static final String[] PATH = {AutomationStorageService.RULES_STORAGE, null};
	private final AutomationStorageService automationStorageService;		
	private final Logger log;	
	
	public VendorStorage(AutomationStorageService automationStorageService) {
		this.automationStorageService = automationStorageService;
		log = LoggerFactory.getLogger(getClass());
	}
	
	@Override
	public List<String> put(String key, List<String> value) {
		DB db = automationStorageService.getDB();
		if(db != null) {
			try {
				String[] path = {PATH[0], key};
				// A new wrapper is built for each write; the list the caller passed is what gets
				// returned.
				db.setValue(path, new PersistableVendor(value), (byte) 20);
			} catch (IOException e) {
				log.error("The vendor: {} can't be stored!", key, e);
				return null;
			}
		}
		
		// Returns the caller's list even when db is null and nothing was stored.
		return value;
	}

	@Override
	public List<String> remove(String key) {
		List<String> res = null;
		
		DB db = automationStorageService.getDB();
		if(db != null) {
			try {				
				 String[] path = {PATH[0], key};
				 // get runs before the delete. If the delete throws, the list already read is
				 // still returned, unlike the other storages, which return null on a failed
				 // delete.
				 res =  get(key);
				 db.delete(path);
			} catch (IOException e) {
				log.error("Removing the vendor: {} fails!", key, e);
			}
		}		
				
		return res;
	}

	@Override
	public List<String> get(String key) {
		List<String> res = null;
		
		DB db = automationStorageService.getDB();
		if(db != null) {			
			try {
				String[] path = {PATH[0], key};
				// The wrapper takes no key, unlike the rule and template wrappers; only the path
				// picks the entry.
				PersistableVendor vendor = new PersistableVendor();
				db.getValue(path, vendor);
				// An IllegalArgumentException from getValue skips this and leaves res null.
				res = vendor.getProvidedObjects();
			} catch (IllegalArgumentException e) {
			} catch (IOException e) {
				log.error("Getting the vendor: {} fails!", key, e);
			}
		}		
				
		return res;
	}

	@Override
	public Collection<String> getKeys() {
		Collection<String> result = new HashSet<String>();
		
		DB db = automationStorageService.getDB();
		if(db != null) {
			String[] path = {PATH[0], null};
			try {
				String[] keys = db.list(path, (byte) 1);
				for (int i = 0; i < keys.length; i++) {
					result.add(keys[i]);
				}
			} catch (IOException e) {
				log.error("Getting keys of \"{}\" storage fails!", PATH[0], e); 
			}
		}

		return result;
	}

	@Override
	public Collection<List<String>> getValues() {
		// As a HashSet of lists, vendors whose lists are equal element by element count once: "a"
		// and "b" both holding ["x"] give one entry.
		Collection<List<String>> result = new HashSet<List<String>>(20);		
		
		DB db = automationStorageService.getDB();
		if(db != null) {		
			try {
				Collection<String> keys = getKeys();				
				PersistableVendor vendor;
				List<String> providedObjects;
				for (String key : keys) {
					String[] path = {PATH[0], key};
					vendor = new PersistableVendor();
			
					// The inner catch skips entries whose getValue throws
					// IllegalArgumentException; an IOException ends the loop with the lists read
					// so far.
					try {
						db.getValue(path, vendor);
						providedObjects = vendor.getProvidedObjects();
						result.add(providedObjects);
					} catch(IllegalArgumentException e) {				
					}
				}
			} catch (IOException e) {
				log.error("Getting vendors fails!", e);
			} 
		}

		return result;
	}

	@Override
	public boolean containsKey(String key) {
		// Checks against the full key listing, so each call reads all keys.
		return getKeys().contains(key);
	}
}
