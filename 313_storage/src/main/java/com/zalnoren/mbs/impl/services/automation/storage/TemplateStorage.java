/*
 * Stores rule templates as PersistableRuleTemplate entries under {TEMPLATES_STORAGE, key} in the
 * database supplied by AutomationStorageService. Writes wrap the template before storing it; reads
 * build a wrapper from the key, fill it through db.getValue and return the template it holds. A
 * null database makes writes no-ops and reads null or empty, and IOExceptions are logged.
 * getValues ends by calling db.unlock() in a finally block, whatever happened during the reads.
 */
package com.zalnoren.mbs.impl.services.automation.storage;

import com.zalnoren.mbs.impl.services.automation.storage.util.PersistableRuleTemplate;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.smarthome.automation.template.RuleTemplate;
import org.eclipse.smarthome.core.storage.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateStorage implements Storage<RuleTemplate> {
	/**
	 * Only element 0 is read; each method declares a local array that hides this field and reaches
	 * the field as this.path.
	 */
	private final String[] path = { AutomationStorageService.TEMPLATES_STORAGE, null };
	private final AutomationStorageService automationStorageService;
	private final Logger log;

	public TemplateStorage(AutomationStorageService automationStorageService) {
		this.automationStorageService = automationStorageService;
		log = LoggerFactory.getLogger(getClass());
	}

	@Override
	public RuleTemplate put(String key, RuleTemplate template) {
		PersistableRuleTemplate pTemplate = new PersistableRuleTemplate(template);
		
		DB db = automationStorageService.getDB();
		if (db != null) {
			try {
				String[] path = { this.path[0], key };
				db.setValue(path, pTemplate, (byte) 20);
			} catch (IOException e) {
				log.error("The rule template: {} can't be stored!", key, e);
				return null;
			}
		}
		// Returns the template as held by the wrapper, also when db is null and nothing was
		// written.
		return pTemplate.getRuleTemplate();
	}

	@Override
	public RuleTemplate remove(String key) {
		// The lookup before the delete lets remove return the removed template; a failed delete
		// returns null.
		RuleTemplate ruleTemplate = get(key);

		DB db = automationStorageService.getDB();
		if (db != null) {
			try {
				String[] path = { this.path[0], key };
				db.delete(path);
			} catch (IOException e) {
				log.error("Removing the rule template: {} fails!", key, e);
				return null;
			}
		}

		return ruleTemplate;
	}

	@Override
	public RuleTemplate get(String key) {
		DB db = automationStorageService.getDB();
		PersistableRuleTemplate pRuleTemplate;
		RuleTemplate res = null;
		if (db != null) {
			try {
				String[] path = { this.path[0], key };
				pRuleTemplate = new PersistableRuleTemplate(key);
				db.getValue(path, pRuleTemplate);
				// res is set only after getValue returns normally, so a missing db, an IOException
				// or an IllegalArgumentException all give null, unlike ModuleTypeStorage, which
				// can return wrapper content after an IOException.
				res = pRuleTemplate.getRuleTemplate();
			} catch (IOException e) {
				log.error("Getting the rule template: {} fails!", key, e);
			} catch (IllegalArgumentException e) {
			}
		}

		return res;
	}

	@Override
	public Collection<String> getKeys() {
		Collection<String> result = new HashSet<String>();
		DB db = automationStorageService.getDB();
		if (db != null) {
			String[] path = { this.path[0], null };
			try {
				// Copied into a HashSet, so key order is not kept.
				String[] keys = db.list(path, (byte) 1);
				for (int i = 0; i < keys.length; i++) {
					result.add(keys[i]);
				}
			} catch (IOException e) {
				log.error("Getting keys of \"{}\" storage fails!", AutomationStorageService.TEMPLATES_STORAGE, e);
			} 
		}
		return result;
	}

	@Override
	public Collection<RuleTemplate> getValues() {
		Collection<RuleTemplate> result = new HashSet<RuleTemplate>(20);		
		
		DB db = automationStorageService.getDB();
		if (db != null) {		
			try {
				// Each key gets a new wrapper, so one entry's data never carries over to the next.
				Collection<String> keys = getKeys();
				PersistableRuleTemplate pTemplate;			
				for (String key : keys) {
					String[] path = { this.path[0], key };
					pTemplate = new PersistableRuleTemplate(key);
					// The inner catch skips entries whose getValue throws
					// IllegalArgumentException; an IOException ends the loop with the templates
					// read so far.
					try {
						db.getValue(path, pTemplate);
						result.add(pTemplate.getRuleTemplate());
					} catch(IllegalArgumentException e) {
					}
				}
			} catch (IOException e) {
				log.error("Getting rule templates fails!", e);
			} finally {
				// Runs whenever db was non-null, whether the loop finished, stopped on an
				// IOException or another exception is propagating.
				db.unlock();
			}
		}		

		return result;
	}

	@Override
	public boolean containsKey(String key) {			
		// Each call lists every key from the database.
		return getKeys().contains(key);
	}
}
