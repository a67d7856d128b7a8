/*
 * Runs SQL-backed storage sets as a declarative-services component. Activation reads the
 * configuration properties, builds the database path from a framework property and a bundle
 * header, opens the data source, and turns every persisted configuration into a storage set. Each
 * set is kept in an in-memory map keyed by configuration id and registered with the periodic
 * cleaner, and with the cache manager when its cache is enabled. The cache manager, cleaner and
 * vacuum executor are then subscribed to the timer. create, update and delete keep the persisted
 * configuration, the map and those registrations in step, and post an event carrying the
 * configuration id. close undoes all of this.
 */
package com.hg.osgi.fwk.database.storage.sql.services;

import com.hg.osgi.fwk.database.storage.StorageSet;
import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.exceptions.MaxNumberOfStorageSetException;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.services.StorageSetAdmin;
import com.hg.osgi.fwk.database.storage.sql.AbstractSqlStorageSet;
import com.hg.osgi.fwk.database.storage.sql.PeriodicStorageSetCleaner;
import com.hg.osgi.fwk.database.storage.sql.SqlDataSource;
import com.hg.osgi.fwk.database.storage.sql.SqlStorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.sql.SqlStorageSetFactory;
import com.hg.osgi.fwk.database.storage.sql.cache.CacheManager;
import com.hg.osgi.fwk.database.storage.sql.utils.SqlDBUtils;
import com.hg.osgi.fwk.migration.database.MigrationService;
import com.zalnoren.util.timer.Timer;

import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the StorageSetAdmin service.
 *
 */
@Service
@Component(immediate = true, metatype = true)
@Properties({ //
		// Each default here matches the initializer of the field that readProperties overwrites.
		// Periods are in milliseconds: 600000 is 10 minutes, 300000 is 5 minutes, 86400000 is 24
		// hours, and 63072000000 is 730 days.
		@Property(label = "flushstrategy", description = "The default flush strategy to "
				+ "use (circular, stop, etc.).", name = "flushstrategy", intValue = 1),

		@Property(label = "nbstorageset", description = "The maximum number of storage sets.", name = "nbstorageset", intValue = 100),

		@Property(label = "nbitemscircular", description = "The number of items to remove "
				+ "when using a circular strategy.", name = "nbitemscircular", intValue = 100),

		@Property(label = "maxcacheitems", description = "The default maximum number of cached items per StorageSet.", name = "maxcacheitems", intValue = 100),

		@Property(label = "cacheflushperiod", description = "The cache flush period expressed in ms.", name = "cacheflushperiod", intValue = 600000),

		@Property(label = "periodiccheckperiod", description = "The period between two checks of the number of items per storage set in ms.", name = "periodiccheckperiod", intValue = 300000),

		@Property(label = "periodiccheckmaxnbitems", description = "The max number of items a storage set can store.", name = "periodiccheckmaxnbitems", intValue = 100000),

		@Property(label = "periodiccheckmaxstorageperiod", description = "The maximum period an item can be stored in database in ms.", name = "periodiccheckmaxstorageperiod", longValue = 63072000000l),

		@Property(label = "periodiccheckperiodnbitems", description = "The number of items to remove "
				+ "when the max number of items per storage set is reached.", name = "periodiccheckperiodnbitems", intValue = 100),

		@Property(label = "periodicsqlvacuum", description = "The period between two vacuum in ms.", name = "periodicsqlvacuum", intValue = 86400000) })

public class StorageSetAdminImpl implements StorageSetAdmin {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	// Fallback values, used when the component properties omit a key or when initialize runs
	// without activate.
	private int defaultFlushStrategy = 1;
	private int maxNBStorageSet = 100;
	private int nbItemsToRemoveOnCircular = 100;;
	private int maxCachedItems = 100;
	private int cacheFlushPeriod = 600000;
	private int periodicCheckPeriod = 300000;
	private int periodicCheckNbItemsToRemove = 100;
	private long periodicCheckMaxStoragePeriod = 63072000000l;
	private int periodicCheckMaxNbItemsPerStorageSet = 100000;
	private int periodicSqlVacuum = 86400000;

	protected static final String TABLE_NAME = "TABLE_NAME";
	// Template whose TABLE_NAME placeholder getRequestWithTableName replaces, so for the first
	// table it becomes "DELETE FROM NumericalSample".
	protected static final String SQL_DELETE_REQUEST = "DELETE FROM " + TABLE_NAME;
	protected static final String SQL_VACUUM_REQUEST = "VACUUM";
	// resetDatabaseInternal deletes from these tables in this order inside one transaction.
	protected static final String[] SQL_TABLES = { "NumericalSample", "BoolSample", "StringSample", "StringMapItem",
			"NumericalMapItem", "MapSample", "StorageSetExtension", "StorageSet" };

	@Reference
	EventAdmin eventAdmin;

	@Reference
	Timer timer;

	// The migration service creates the storage tables (the bundle's migration script) when it activates.
	@Reference
	MigrationService migrationService;

	// These are built by initialize and set to null by close, so between close and the next
	// initialize they are null.
	private SqlDataSource sqlDataSource;
	private SqlStorageSetConfiguration sqlStorageSetConfiguration;
	private CacheManager cacheManager;
	private PeriodicStorageSetCleaner storageSetCleaner;
	private PeriodicSqlVacuum vacuumExecutor;

	// Holds the live storage sets keyed by configuration id. getById, getConfiguration, update and
	// delete look sets up only here, and create checks its size against maxNBStorageSet. The
	// synchronized wrapper locks each single call.
	private Map<Integer, StorageSet> storageSets = Collections.synchronizedMap(new HashMap<Integer, StorageSet>());
	// Set in activate before initialize, which hands it to the data source.
	private String databasePath;

	/**
	 * routine executed by the declarative service matching with an "activate"
	 * element in component.xml.
	 */
	@Activate
	public void activate(ComponentContext componentContext, Map<String, Object> properties) {
		logger.debug("StorageSetAdminImpl is activated.");
		// Properties must be read before initialize, because the cleaner constructor and the timer
		// subscription use the periods and limits held in the fields.
		readProperties(properties);

		this.databasePath = buildDatabasePath(componentContext);

		logger.debug("Path to the database: {0}", this.databasePath);

		initialize();
	}

	/**
	 * 
	 * Initializes StorageSetAdminImpl internal attributes. It helps testing
	 * StorageSetAdminImpl without declarative services.
	 * 
	 */
	public void initialize() {

		// The data source has to be initialized before the configuration store or the storage sets
		// read from it.
		this.sqlDataSource = new SqlDataSource(databasePath);
		this.sqlDataSource.intialize();
		this.sqlStorageSetConfiguration = new SqlStorageSetConfiguration(sqlDataSource);
		this.cacheManager = new CacheManager();

		// The cleaner receives the limits read at this moment; modified later pushes new values
		// into it through its setters.
		this.storageSetCleaner = new PeriodicStorageSetCleaner(periodicCheckMaxStoragePeriod,
				periodicCheckMaxNbItemsPerStorageSet, periodicCheckNbItemsToRemove, sqlDataSource);

		this.vacuumExecutor = new PeriodicSqlVacuum(this.sqlDataSource);

		// Loading the storage sets needs the cleaner and cache manager to exist already, and the
		// timer subscription comes last so every listener it registers has been built.
		initializeStorageSets();
		subscribeToTimer();
	}

	/**
	 * routine executed by the declarative service matching with a "modified"
	 * element in component.xml.
	 */
	@Modified
	public void modified(ComponentContext componentContext, Map<String, Object> properties) {
		logger.debug("StorageSetAdminImpl is modified.");
		// A key missing from the new properties keeps its previous value. maxNBStorageSet is read
		// on each create, so a new limit applies to the next create.
		readProperties(properties);

		// Update cleaner properties.
		storageSetCleaner.setMaxNumberOfItems(this.periodicCheckMaxNbItemsPerStorageSet);
		storageSetCleaner.setMaxStoragePeriod(this.periodicCheckMaxStoragePeriod);
		storageSetCleaner.setNumberOfItemsToRemove(this.periodicCheckNbItemsToRemove);

		// Update the timer, in case the periods of the cleaner, cache flush
		// or vacuum were updated.
		subscribeToTimer();
	}

	/**
	 * routine executed by the declarative service matching with a "deactivate"
	 * element in component.xml.
	 */
	@Deactivate
	public void deactivate(ComponentContext componentContext) {
		logger.debug("StorageSetAdminImpl is deactivated.");
		close();
	}

	/**
	 * Clear all inner data structures.
	 */
	@Override
	public void close() {

		// Listeners come off the timer first so they stop being notified before they are cleared
		// and dropped.
		unsubscribeToTimer();

		this.storageSets.clear();

		if (this.storageSetCleaner != null) {
			this.storageSetCleaner = null;
		}

		if (this.vacuumExecutor != null) {
			this.vacuumExecutor = null;
		}

		if (this.cacheManager != null) {
			// The data source is released last because the configuration store, cleaner and vacuum
			// executor were all built on it.
			this.cacheManager.clear();
			this.cacheManager = null;
		}

		if (this.sqlStorageSetConfiguration != null) {
			this.sqlStorageSetConfiguration = null;
		}

		if (this.sqlDataSource != null) {
			this.sqlDataSource.release();
			this.sqlDataSource = null;
		}
	}

	@Override
	public void resetDatabase() {
		// Failures are only logged, so a caller of resetDatabase gets no signal that the reset
		// failed.
		try {
			resetDatabaseInternal();
		} catch (StorageException e) {
			logger.error("[StorageSetAdminImpl] resetDatabase StorageException", e);
		}
	}

	private void resetDatabaseInternal() throws StorageException {

		// Nothing happens when there is no data source, for example after close.
		if (this.sqlDataSource != null) {

			Connection sqlConnection = this.sqlDataSource.getConnection();
			if (sqlConnection == null) {
				throw new StorageException("No connection available.");
			}

			try {

				// With auto-commit off, the deletes across all tables form one transaction that
				// the commit below applies together.
				SqlDBUtils.setConnectionNonAutoCommit(sqlConnection);

				// Each pass substitutes one table name and runs the delete: NumericalSample first
				// and StorageSet last.
				for (String tableName : SQL_TABLES) {

					String request = getRequestWithTableName(SQL_DELETE_REQUEST, tableName);
					logger.debug("[StorageSetAdminImpl] Sql delete request :{0}.", request);

					SqlDBUtils.executeBasicSqlRequestIntoTransaction(sqlConnection, request, null, null);
				}

				SqlDBUtils.commit(sqlConnection);

				// The rows of every storage set are gone, so the in-memory sets and caches go too.
				this.storageSets.clear();
				if (this.cacheManager != null) {
					this.cacheManager.clear();
				}

			} catch (StorageException e) {
				logger.error("[StorageSetAdminImpl] resetDatabaseInternal StorageException", e);
				// After a rollback the rows remain, and the in-memory map and caches are left as
				// they were, since clearing them happens only after a successful commit.
				SqlDBUtils.rollback(sqlConnection);
			} finally {
				SqlDBUtils.closeConnection(sqlConnection);

				// The vacuum runs in the finally block after the connection is closed, so it runs
				// after a commit or after a rollback.
				if (this.vacuumExecutor != null) {
					this.vacuumExecutor.execVacuum();
				}
			}
		}
	}

	@Override
	public String getDatabasePath() {
		return this.databasePath;
	}

	/**
	 * Subscribe to Timer service.
	 */
	private void subscribeToTimer() {
		// Each of the three listeners is notified at its own configured period: cache flush,
		// storage-set check and vacuum.
		this.timer.addNotifyListener(this.cacheManager, 5, 1, this.cacheFlushPeriod, 1);

		this.timer.addNotifyListener(this.storageSetCleaner, 5, 1, this.periodicCheckPeriod, 1);

		this.timer.addNotifyListener(this.vacuumExecutor, 5, 1, this.periodicSqlVacuum, 1);
	}

	private void unsubscribeToTimer() {
		// Removes the same three listeners added by subscribeToTimer.
		this.timer.removeListener(this.cacheManager, 1);
		this.timer.removeListener(this.storageSetCleaner, 1);
		this.timer.removeListener(this.vacuumExecutor, 1);
	}

	protected void initializeStorageSets() {
		try {
			// Every persisted configuration becomes a storage set. If a StorageException is thrown
			// partway through, the sets already loaded stay registered, the rest are skipped and
			// activation continues.
			List<StorageSetConfiguration> configs = this.sqlStorageSetConfiguration.getAll();
			for (StorageSetConfiguration config : configs) {
				// Create storage set.
				StorageSet storageSet = SqlStorageSetFactory.create(this.sqlStorageSetConfiguration, config,
						this.sqlDataSource);
				// Keying by configuration id is what lets getById, update and delete find this set
				// later.
				this.storageSets.put(config.getId(), storageSet);

				// Add storage set to the cleaner.
				this.storageSetCleaner.addStorageSet(storageSet);

				// If the storage set uses a cache, add it to the manager.
				if (storageSet.getConfiguration().isCacheEnabled()) {
					this.cacheManager.add(storageSet);
				}
			}
		} catch (StorageException e) {
			logger.error("An error occured while trying to initialize StorageSets.", e);
		}
	}

	private String buildDatabasePath(ComponentContext componentContext) {
		// The base path is a framework property and the database name is a bundle manifest header.
		// Paths.get throws NullPointerException if either is missing. For example "/data" and
		// "store" give "/data/store".
		String basePath = componentContext.getBundleContext().getProperty("database.basepath");

		String databaseName = componentContext.getBundleContext().getBundle().getHeaders()
				.get("DBMigration-DBName");

		return Paths.get(basePath, databaseName).toString();
	}

	/**
	 * Retrieve properties from configuration.
	 */
	private void readProperties(Map<String, Object> properties) {
		Object configObject = null;

		// A null map leaves every field unchanged.
		if (properties == null) {
			return;
		}

		// Each value is cast to its field's boxed type, so an int key given as a Long, or the
		// storage period given as an Integer, throws ClassCastException.
		if ((configObject = properties.get("flushstrategy")) != null) {
			this.defaultFlushStrategy = (Integer) configObject;
		}

		if ((configObject = properties.get("nbstorageset")) != null) {
			this.maxNBStorageSet = (Integer) configObject;
		}

		if ((configObject = properties.get("nbitemscircular")) != null) {
			this.nbItemsToRemoveOnCircular = (Integer) configObject;
		}

		if ((configObject = properties.get("maxcacheitems")) != null) {
			this.maxCachedItems = (Integer) configObject;
		}

		if ((configObject = properties.get("cacheflushperiod")) != null) {
			this.cacheFlushPeriod = (Integer) configObject;
		}

		if ((configObject = properties.get("periodiccheckperiodnbitems")) != null) {
			this.periodicCheckNbItemsToRemove = (Integer) configObject;
		}

		if ((configObject = properties.get("periodiccheckperiod")) != null) {
			this.periodicCheckPeriod = (Integer) configObject;
		}

		if ((configObject = properties.get("periodiccheckmaxstorageperiod")) != null) {
			this.periodicCheckMaxStoragePeriod = (Long) configObject;
		}

		if ((configObject = properties.get("periodiccheckmaxnbitems")) != null) {
			this.periodicCheckMaxNbItemsPerStorageSet = (Integer) configObject;
		}

		if ((configObject = properties.get("periodicsqlvacuum")) != null) {
			this.periodicSqlVacuum = (Integer) configObject;
		}

		logger.debug(
				"After properties initialization: defaultFlushStrategy: {0}, maxNBStorageSet: {1}, "
						+ "nbItemsToRemoveOnCircular: {2}, maxCachedItems: {3}, cacheFlushPeriod:{4}, "
						+ "periodicCheckPeriod: {5}, periodicCheckNbItemsToRemove: {6}, periodicCheckMaxStoragePeriod: {7}, periodicCheckMaxNbItemsPerStorageSet: {8}, "
						+ "periodicSqlVacuum: {9}.",
				this.defaultFlushStrategy, this.maxNBStorageSet, this.nbItemsToRemoveOnCircular, this.maxCachedItems,
				this.cacheFlushPeriod, this.periodicCheckPeriod, this.periodicCheckNbItemsToRemove,
				this.periodicCheckMaxStoragePeriod, this.periodicCheckMaxNbItemsPerStorageSet, this.periodicSqlVacuum);
	}

	/**
	 * Create a StorageSet based on the input configuration.
	 * 
	 * @param configuration
	 * 
	 * @return The StorageSet that has been created.
	 * 
	 * @throws StorageException
	 */
	@Override
	public StorageSet create(StorageSetConfiguration configuration) throws StorageException {

		// Check if the maximum number of storage sets has not been reached yet.
		if (this.storageSets.size() >= this.maxNBStorageSet) {
			// With the default limit of 100 and 100 sets registered, the next create fails here,
			// before any configuration is persisted.
			logger.error(
					"Can not create storage set as the maximum number of "
							+ "storage set has been reached: maxNBStorageSe: {0}.",
					this.maxNBStorageSet);
			throw new MaxNumberOfStorageSetException(
					"Can not create storage set as the maximum number of storage set has been reached: maxNBStorageSe: {0}."
							+ this.maxNBStorageSet);
		}

		// Add new Configuration.
		StorageSetConfiguration cfgWithId = this.sqlStorageSetConfiguration.add(configuration);

		// Create Storage set based on the configuration.
		StorageSet newStorageSet = SqlStorageSetFactory.create(this.sqlStorageSetConfiguration, cfgWithId,
				this.sqlDataSource);

		// The configuration is persisted first. The id used as the map key and sent in the event
		// comes from the configuration that add returns, not from the caller's argument.
		if (newStorageSet != null) {

			// Add newStorageSet to the map
			this.storageSets.put(cfgWithId.getId(), newStorageSet);

			// Add newStorageSet to the storage set cleaner.
			this.storageSetCleaner.addStorageSet(newStorageSet);

			// Handle the cache manager.
			addOrRemoveStorageSetFromCache(newStorageSet, newStorageSet.getConfiguration().isCacheEnabled());

			// Send an event(Topic with ADDED prefix) from admin for added
			// Configuration
			sendEvent("com/welvera/services/storage/ConfigurationEvent/ADDED", cfgWithId.getId());
		} else {
			// When the factory returns null, the set is not put in the map, cleaner or cache
			// manager, and no event is sent.
			throw new StorageException("Impossible to create the StorageSet based on the input configuration.");
		}

		return newStorageSet;
	}

	/**
	 * Delete the StorageSet defined by the given id.
	 * 
	 * @param storageSetId
	 * 
	 * @throws StorageException
	 */
	@Override
	public void delete(int storageSetId) throws StorageException {
		// Ids below 1 fail with the unchecked InvalidParameterException rather than
		// StorageException.
		if (storageSetId < 1) {

			logger.error("Error during deletion of StoragetSet: the object passed in parameter is < 1");
			throw new InvalidParameterException(
					"Error during deletion of StoragetSet: the object passed in parameter is < 1");
		}

		StorageSet storageSetToRemove = null;
		// An unknown id fails before anything is changed.
		if ((storageSetToRemove = storageSets.get(storageSetId)) == null) {
			throw new StorageException("Impossible to remove the StorageSet as it does not exist.");
		}

		try {
			// Handle cache manager.
			addOrRemoveStorageSetFromCache(storageSetToRemove, false);

			// In case StorageSet corresponding to the Id is AbstractSqlStorageSet then don't remove
			// concerning sql and update isToDelete field in configuration
			if (storageSetToRemove instanceof AbstractSqlStorageSet) {
				// An SQL-backed set keeps its data. It is only flagged isToDelete and persisted
				// through update, which looks the set up in the map; that is why removing it from
				// the map waits until the finally block.
				storageSetToRemove.getConfiguration().setIsToDelete(true);
				update(storageSetToRemove.getConfiguration());
				
			} else { // Otherwise remove its data directly.

				// Clear Storage set.
				storageSetToRemove.clear();

				// Remove Storage set from cleaner.
				this.storageSetCleaner.removeStorageSet(storageSetToRemove);
				
				// Finally remove configuration and storage set.
				this.sqlStorageSetConfiguration.remove(storageSetToRemove.getConfiguration());

				logger.debug("[StorageSetAdminImpl] storage set {} removed.", storageSetToRemove.getId());
			}

			// Finally send event and remove storage set.
			sendEvent("com/welvera/services/storage/ConfigurationEvent/REMOVED", storageSetId);

		} finally {
			// The finally block drops the set from the map even when a step above threw, so a
			// failed delete still hides the set from later lookups.
			storageSets.remove(storageSetToRemove.getId());
		}

	}

	@Override
	public void flush() throws StorageException {
		// Flushes every registered set in map iteration order; the first StorageException stops
		// the loop and reaches the caller.
		Iterator<StorageSet> storageSetIterator = this.storageSets.values().iterator();
		while (storageSetIterator.hasNext()) {
			storageSetIterator.next().flush();
		}
	}

	@Override
	public List<StorageSet> getAll() throws StorageException {
		// Returns a copy, so sets created or deleted later do not change the returned list.
		return new ArrayList<StorageSet>(this.storageSets.values());
	}

	@Override
	public StorageSet getById(int storageSetId) throws StorageException {
		if (storageSetId < 1) {

			logger.error("Error during getting of StoragetSet by Id: the object passed in parameter is < 1");
			throw new InvalidParameterException(
					"Error during getting of StoragetSet by Id: the object passed in parameter is < 1");
		}

		// Returns null when no set is registered under the id.
		return storageSets.get(storageSetId);
	}

	/**
	 * Update a StorageSet defined by given configuration.
	 * 
	 * @param storageSetConfiguration
	 * @throws StorageException
	 */
	@Override
	public void update(StorageSetConfiguration storageSetConfiguration) throws StorageException {

		// A null configuration or a null id is rejected with the unchecked
		// InvalidParameterException.
		if (storageSetConfiguration == null || storageSetConfiguration.getId() == null) {

			logger.error("Error during update configuration: The parameter can not be null or the id is null");
			throw new InvalidParameterException(
					"Error during update configuration: The parameter can not be null or the id is null");
		} else {

			StorageSet storageSet = null;

			// Only a registered set can be updated. The database row is written before the
			// in-memory set takes the new configuration. The cache registration then follows the
			// set's cache flag, so turning caching on or off adds the set to the cache manager or
			// removes it.
			if ((storageSet = this.storageSets.get(storageSetConfiguration.getId())) == null) {
				throw new StorageException("Impossible to update the configuration as there is no corresponding StorageSet.");
			}

			// Send update to database.
			this.sqlStorageSetConfiguration.update(storageSetConfiguration);

			// Update StorageSet.
			((AbstractSqlStorageSet) storageSet).updateConfiguration(storageSetConfiguration);

			// Handle the cache.
			addOrRemoveStorageSetFromCache(storageSet, storageSet.getConfiguration().isCacheEnabled());

			// Send an event(Topic with UPDATED prefix) for updated
			// StorageSetConfiguration
			sendEvent("com/welvera/services/storage/ConfigurationEvent/UPDATED", storageSetConfiguration.getId());
		}
	}

	/**
	 * Adds the storage set to the cache manager, or removes it from it.
	 * 
	 * @param storageSet
	 * @param add
	 */
	private void addOrRemoveStorageSetFromCache(StorageSet storageSet, boolean add) {

		logger.debug("Add or remove storage set from cache, storage set id: {0}, add:{1}.", storageSet.getId(), add);

		// Callers pass the set's cache-enabled flag; delete passes false to always unregister.
		if (add) {
			this.cacheManager.add(storageSet);
		} else {
			this.cacheManager.remove(storageSet);
		}
	}

	/**
	 * @param storageSetId
	 * @return configuration.
	 * @throws StorageException
	 */
	@Override
	public StorageSetConfiguration getConfiguration(int storageSetId) throws StorageException {
		// Unlike getById, an id of 0 passes this check and simply finds no set.
		if (storageSetId < 0) {

			logger.error(
					"Error during getting configuration of StoragetSet by Id: the object passed in parameter is < 1");
			throw new InvalidParameterException(
					"Error during getting configuration of StoragetSet by Id: the object passed in parameter is < 1");
		}

		StorageSetConfiguration config = null;
		StorageSet storageSet = null;
		// Returns null when no set is registered under the id.
		if ((storageSet = this.storageSets.get(storageSetId)) != null) {
			config = storageSet.getConfiguration();
		}

		return config;
	}

	/**
	 * Sends an event through EventAdmin.
	 */
	private void sendEvent(String eventTopic, Integer configurationId) {

		logger.debug("Send event topic: {0}, configurationId: {1}.", eventTopic, configurationId.toString());

		Map<String, Object> properties = new HashMap<String, Object>();
		// Listeners read the affected id under the "configurationid" key.
		properties.put("configurationid", configurationId);

		Event event = new Event(eventTopic, properties);
		// postEvent delivers the event asynchronously, so this returns without waiting for
		// handlers.
		eventAdmin.postEvent(event);
	}

	private String getRequestWithTableName(String baseRequest, String tableName) {

		// Replaces every occurrence of the placeholder, turning "DELETE FROM TABLE_NAME" with
		// "MapSample" into "DELETE FROM MapSample".
		return baseRequest.replace(TABLE_NAME, tableName);
	}

	// EventAdmin
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		// The field is cleared only if it still holds the instance being unbound, so a replacement
		// bound before the old one is unbound is kept.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	// Timer
	protected void bindTimer(Timer timer) {
		this.timer = timer;
	}

	protected void unbindTimer(Timer timer) {
		// Same identity check as unbindEventAdmin, so a newer timer bound earlier is kept.
		if (this.timer == timer) {
			this.timer = null;
		}
	}

	// MigrationService
	protected void bindMigrationService(MigrationService migrationService) {
		this.migrationService = migrationService;
	}

	protected void unbindMigrationService(MigrationService migrationService) {
		// Same identity check, so only the instance being unbound is cleared.
		if (this.migrationService == migrationService) {
			this.migrationService = null;
		}
	}
}
