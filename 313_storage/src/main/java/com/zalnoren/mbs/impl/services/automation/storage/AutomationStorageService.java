/*
 * Provides an OSGi StorageService that serves five fixed automation storages by name, each built
 * with a reference back to this service. The mandatory DBManager reference opens the custom
 * "automation" database when bound and releases it when unbound, and getDB() exposes that handle.
 * DB_LOCK serialises opening and closing of the db field.
 */
package com.zalnoren.mbs.impl.services.automation.storage;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.smarthome.core.storage.Storage;
import org.eclipse.smarthome.core.storage.StorageService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = { StorageService.class }, 
		name = "AutomationStorageService", 
		immediate = true)
public class AutomationStorageService implements StorageService {
	final static Object DB_LOCK = new Object();
	static String RULE_VENDORS_STORAGE = "rules_vendors";
	static String RULES_STORAGE = "automation_rules";
	static String DISABLED_RULES_STORAGE = "automation_rules_disabled";
	static String DB_NAME = "automation";
	static String TEMPLATES_STORAGE = "automation_templates";
	static String MODULETYPE_STORAGE = "automation_module_types";
	
	private DB db;
	private final Logger log = LoggerFactory.getLogger(AutomationStorageService.class);
	// Filled only in the constructor, so the set of names never changes after construction.
	private final Map<String, Storage> storages = new ConcurrentHashMap<>();

	public AutomationStorageService() {
		storages.put(RULE_VENDORS_STORAGE, new VendorStorage(this));
		storages.put(RULES_STORAGE, new RulesStorage(this));
		storages.put(DISABLED_RULES_STORAGE, new DisabledRulesStorage(this));
		storages.put(TEMPLATES_STORAGE, new TemplateStorage(this));
		storages.put(MODULETYPE_STORAGE, new ModuleTypeStorage(this));
	}

	// The cast to Storage<T> is unchecked, and a name not among the five keys yields null.
	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T> Storage<T> getStorage(String name) {
		return storages.get(name);
	}

	@Override
	public <T> Storage<T> getStorage(String name, ClassLoader classLoader) {
		return getStorage(name);
	}
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setDBManager(DBManager dbManager) {
		getDB(dbManager);
	}
	
	protected void unsetDBManager(DBManager dbManager) {
		closeDB(dbManager);
	}
	
	public DB getDB() {
		return db;
	}
	
	private void getDB(DBManager dbMan) {
		synchronized (DB_LOCK) {

			try {
				// If this throws, the error is logged and db keeps its earlier value, which is
				// null on the first bind.
				db = dbMan.getCustomDB(DB_NAME, true);
			} catch (IOException e) {
				log.error("Can't get db: {}", DB_NAME, e);
			}
		}
	}
	
	private void closeDB(DBManager dbMan) {
		synchronized(DB_LOCK) {
			// Skips the unget when opening failed and db was never set.
			if(db != null) {
				try {
					dbMan.ungetCustomDB(db);
				} catch (IOException e) {
					log.error("Can't unget db: {}", DB_NAME, e);
				}
				// Cleared even when the unget fails, so getDB() returns null after unbinding.
				db = null;
			}
		}
	}
}
