package com.zalnoren.mbs.impl.services.history.config.db;

import com.zalnoren.mbs.impl.services.history.config.ConfigUtil;
import com.zalnoren.mbs.impl.services.history.config.HistoryConfigurationImpl;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.history.config.HistoryConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The storage of {@link HistoryConfiguration}s. It is Thread-safe.
 * 
 * 
 *
 */
public class ConfigStorage implements BackupProvider {

	/**
	 * The alias of the custom db to be opened.
	 */
	private static final String DB_ALIAS = "history.configurations";
	
	/**
	 * This is the persisted format version, which restore and init0 both compare against. Change
	 * it only together with the stream layout in ExternalizableConfiguration.
	 */
	private static final int VERSION = 1;
	
	private static final String VERSION_TEXT = String.valueOf(VERSION);
	private static final String NODE_VERSION = "version";
	private static final String NODE_CONFIGS = "configurations";

	private static final int INDEX_CONFIG_ID = 1;
	private static final Logger LOG = LoggerFactory.getLogger(ConfigStorage.class);
	
	private static final String[] pathVersion = { NODE_VERSION	};
	private static final String[] pathConfigsRoot = { NODE_CONFIGS };
	/**
	 * The null slot at INDEX_CONFIG_ID gets the current config id before each DB access. The array
	 * is shared, so it must be filled and used under the lock.
	 */
	private static final String[] pathConfigEntries = { NODE_CONFIGS, null };
	
	/** The lock guarding the DB, the model and the path arrays. */
	private final Object lock = new Object();
	
	/** A reference to the DBManager service instance. */
	private final DBManager dbManager;
	/** The custom DB. */
	private DB db;
	/** The BackupProvider service registration. */
	private ServiceRegistration backupReg;
	
	/** The configuration objects - <conf-id> -> <config> */
	private final Map<String, ExternalizableConfiguration> configs;
	
	/** The next id to use while adding a new configuration. */
	private long nextId;

	/**
	 * Creates a new {@link ConfigStorage} instance.
	 * 
	 * @param bc the BundleContext of the bundle
	 * @param dbManager the DBManager
	 * @throws IOException
	 */
	public ConfigStorage(BundleContext bc, DBManager dbManager) throws IOException {
		if (bc == null) {
			throw new IllegalArgumentException("bc is null");
		}
		if (dbManager == null) {
			throw new IllegalArgumentException("dbManager is null");
		}
		
		this.dbManager = dbManager;
		this.configs = new HashMap<String, ExternalizableConfiguration>();
		
		initModel();

		this.backupReg = bc.registerService(BackupProvider.class.getName(), this, null);
	}
	
	public void backup(OutputStream out) throws IOException {
		LOG.debug("Backup of '{}' was started", DB_ALIAS);
		synchronized (this.lock) {
			checkState();
			this.db.backup(out);
		}
		LOG.debug("Backup of '{}' was completed successfully", DB_ALIAS);
	}

	public boolean restore(InputStream in, String version) throws IOException {
		// A version string that is not numeric throws NumberFormatException here, before any state
		// is touched.
		if (!isDataVersionSupported(Integer.parseInt(version))) {
			return false;
		}
		
		LOG.debug("Restore of '{}' was started", DB_ALIAS);

		synchronized (this.lock) {
			checkState();

			this.db.restore(in);
			// reset model state before reading from DB
			this.nextId = 0;
			this.configs.clear();
			init0();
		}
		LOG.debug("Restore of '{}' was completed successfully", DB_ALIAS);
		
		return true;
	}
	
	public String getDataVersion() {
		return VERSION_TEXT;
	}

	/**
	 * Gets the configuration with the specified identifier.
	 * 
	 * @param id the conf id
	 * @return the {@link HistoryConfiguration} instance
	 */
	public HistoryConfiguration getConfiguration(String id) {
		synchronized (this.lock) {
			checkState();
			
			ExternalizableConfiguration extConfig = this.configs.get(id);
			if (extConfig == null) {
				throw new IllegalArgumentException("Invalid configuration identifier '" + id + '\'');
			}
			return extConfig.getConfig();
		}
	}
	
	/**
	 * Gets the configurations which match the specified filter.
	 * 
	 * @param filter the filter
	 * @return a Set with the configurations which match the specified filter
	 */
	public Set<HistoryConfiguration> getConfigurations(Filter filter) {
		Set<HistoryConfiguration> result = new HashSet<HistoryConfiguration>();
		synchronized (this.lock) {
			checkState();
			for (Map.Entry<String, ExternalizableConfiguration> entry : this.configs.entrySet()) {
				HistoryConfiguration config = entry.getValue().getConfig();
				if (ConfigUtil.configurationMatches(config, filter)) {
					result.add(config);
				}
			}
			return result;
		}
	}
	
	/**
	 * Adds a new configuration.
	 * 
	 * @param group the group
	 * @param namespacePattern the namespace pattern
	 * @param tokenPatterns the token pattern
	 * @param properties the properties
	 * @return the generated configuration
	 * @throws IOException
	 */
	public HistoryConfiguration addConfiguration(String group, String namespacePattern, Map<String, String> tokenPatterns, 
			Map<String, String> properties) throws IOException {
		
		synchronized (this.lock) {
			checkState();
			
			// generate id
			String id = Long.toString(this.nextId++);
			
			// create the configuration
			HistoryConfiguration config = new HistoryConfigurationImpl(id, group, namespacePattern, tokenPatterns, properties);
			ExternalizableConfiguration extConfig = new ExternalizableConfiguration(config);
			
			// store it in DB
			this.db.setValue(pathConfigsRoot, this.nextId);
			this.pathConfigEntries[INDEX_CONFIG_ID] = id;
			// The config is put into the in-memory map only after both DB writes succeed, so an
			// IOException leaves the model unchanged.
			this.db.setValue(pathConfigEntries, extConfig, (byte) 20);
			
			// finally add it
			this.configs.put(id, extConfig);
			
			return config;
		}
	}
	
	/**
	 * Updates the configuration with the specified identifier.
	 * 
	 * @param id the configuration identifier
	 * @param namespacePattern the namespace pattern
	 * @param tokenPatterns the token patterns
	 * @param properties the properties
	 * @return the updated configuration or <code>null</code> if there is no such configuration
	 */
	public HistoryConfiguration updateConfiguration(String id, String namespacePattern, Map<String, String> tokenPatterns, 
			Map<String, String> properties) throws IOException {
		
		synchronized (this.lock) {
			checkState();
			
			// create the configuration
			ExternalizableConfiguration extConfig = this.configs.get(id);
			if (extConfig == null) {
				return null;
			}
			HistoryConfiguration newConfig = new HistoryConfigurationImpl(id, 
					extConfig.getConfig().getGroup(), namespacePattern, tokenPatterns, properties);
			// The model is changed before the DB write, so if setValue fails the in-memory config
			// stays ahead of the stored one. The group is kept from the old config because an
			// update cannot change it.
			extConfig.setConfig(newConfig);
			
			// update it in DB
			this.pathConfigEntries[INDEX_CONFIG_ID] = id;
			this.db.setValue(pathConfigEntries, extConfig, (byte) 20);
			
			return newConfig;
		}
	}
	
	/**
	 * Removes the configuration with the specified identifier.
	 * 
	 * @param id the configuration identifier
	 * @return the removed configuration
	 */
	public HistoryConfiguration removeConfiguration(String id) throws IOException {
		synchronized (this.lock) {
			checkState();
			
			ExternalizableConfiguration extConfig = this.configs.remove(id);
			if (extConfig == null) {
				return null;
			}
			this.pathConfigEntries[INDEX_CONFIG_ID] = id;
			this.db.delete(this.pathConfigEntries);
			
			return extConfig.getConfig();
		}
	}
	
	public void close() {
		synchronized (this.lock) {
			if (this.backupReg != null) {
				this.backupReg.unregister();
				this.backupReg = null;
			}
			
			// Calling close a second time, or any call after close, finds db null. Public
			// operations then fail in checkState.
			if (this.db == null) {
				return;
			}
			
			try {
				this.dbManager.ungetCustomDB(this.db);
			} catch (Throwable t) {
				LOG.error("Error occurred during closing of History Configurations storage", t);
			}
			this.db = null;
		}
		LOG.debug("History Configurations storage was closed.");
	}

	private static boolean isDataVersionSupported(int version) {
		return  version == VERSION;
	}
	
	private void initModel() throws IOException {
		synchronized (this.lock) {
			this.db = this.dbManager.getCustomDB(DB_ALIAS);

			init0();
		}
		LOG.debug("History Configurations storage opened successfully.");
	}

	private void init0() throws IOException {
		// read/write version
		boolean hasVersion = db.isPresent(pathVersion);
		// An empty DB only gets the version stamp. nextId stays 0 and the map stays empty.
		if (!hasVersion) {
			LOG.info("The History Configurations storage is empty. Setting version '{}'.", VERSION_TEXT);
			db.setValue(pathVersion, VERSION);
		} else {
			int version = db.getIntValue(pathVersion);
			if (version == VERSION) {
				LOG.info("The History Configurations storage version is '{}'.", VERSION_TEXT);
				// The version is present but no configuration was ever added, so there is nothing
				// to load.
				if (!db.isPresent(pathConfigsRoot)) {
					return;
				}
				
				// load model from DB
				this.nextId = db.getLongValue(pathConfigsRoot);
				String[] configIds = db.list(pathConfigsRoot, (byte) 1);
				for (String id : configIds) {
					this.pathConfigEntries[INDEX_CONFIG_ID] = id;
					ExternalizableConfiguration extConfig = new ExternalizableConfiguration();
					this.db.getValue(pathConfigEntries, extConfig);
					this.configs.put(id, extConfig);
				}
			} else {
				LOG.error("Unsupported History Configurations storage version '{}'. Currently supported version is '{}'.",
						Integer.toString(version), VERSION_TEXT); 
				throw new IOException("Unsupported History Configurations storage version: " + version);
			}
		}
	}
	
	private void checkState() throws IllegalStateException {
		if (this.db == null) {
			throw new IllegalStateException(
					"The History Configurations storage has been closed");
		}
	}

}
