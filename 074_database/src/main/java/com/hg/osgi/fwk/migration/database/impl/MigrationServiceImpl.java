/*
 * Runs per-bundle database migrations as an OSGi service. On activation it loads the JDBC driver,
 * resolves the database base path and opens a DBBundleExtender that is given this service. Each
 * public operation reads the bundle's DBBundleManifest and opens a SQLVersionTable on that
 * bundle's MigrationDatabase connection, creating the version table when it is missing. It then
 * does its work and closes the connection in a finally block, so the connection is released even
 * when the work throws. migrate and clean post EventAdmin events carrying the bundle id and
 * symbolic name, so eventAdmin must be bound before they run.
 */
package com.hg.osgi.fwk.migration.database.impl;

import com.hg.osgi.fwk.migration.database.MigrationService;
import com.hg.osgi.fwk.migration.database.Version;
import com.hg.osgi.fwk.migration.database.exception.MigrationException;
import com.hg.osgi.fwk.migration.database.script.MigrationScript;
import com.hg.osgi.fwk.migration.database.script.MigrationScriptProcessor;

import java.net.URL;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, label = "DB Migration Service")
@Service(value = MigrationService.class)
public class MigrationServiceImpl implements MigrationService {
	Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Extender created in activate and closed in deactivate; it is null whenever the component is
	 * not active.
	 */
	private DBBundleExtender tracker;
	// Path where sql databases will be stored
	private String baseDatabasePath = "//root/data/sqlstorage";
	/**
	 * Injected by the component runtime and also settable through bindEventAdmin; sendEvent uses
	 * it without a null check.
	 */
	@Reference
	EventAdmin eventAdmin;

	@Activate
	protected void activate(ComponentContext ctxt,
			Map<String, Object> properties) throws MigrationException {

		logger.debug("MigrationService activation");
		// load the JDBC driver
		if (!JDBCDriver.load()) {
			// Activation stops here with a MigrationException, so without a driver the base path
			// is never read and the tracker is never opened.
			logger.error("MigrationService activate: Error while loading JDBC Driver");
			throw new MigrationException(
					"MigrationService activate: Error while loading JDBC Driver");
		}
		// Init Base path of databases
		String basePath=ctxt.getBundleContext().getProperty("database.basepath");
		// The framework property database.basepath replaces the default only when it is set; every
		// MigrationDatabase built later receives this value.
		if (basePath !=null) baseDatabasePath=basePath;

		// create and open tracker
		tracker = new DBBundleExtender(ctxt.getBundleContext(), this);
		// Opened only after the driver is loaded and the base path is set, which the database
		// operations of this service rely on.
		tracker.open();

	}

	@Deactivate
	protected void deactivate(ComponentContext ctxt,
			Map<String, Object> properties) {
		logger.debug("MigrationService deactivation");
		// close tracker
		if (tracker != null) {
			// Nulling the tracker after closing it turns a repeated deactivate into a no-op.
			tracker.close();
			tracker = null;
		}
	}

	@Override
	public void clean(Bundle target) throws MigrationException {
		logger.debug("MigrationService clean bundle " + target.getSymbolicName());
		DBBundleManifest manifest = DBBundleManifest.getManifest(target);
		SQLVersionTable table = null;
		// getVersionTable creates the version table if it is missing, even when the action is
		// about to clear or drop it. If the action throws, the CLEAR event is not posted, but the
		// connection is still closed.
		try {
			table = getVersionTable(manifest);
			processClean(table, manifest);
			sendEvent("com/welvera/framework/persistence/migration/CLEAR",
					target.getBundleId(), target.getSymbolicName());
		} finally {
			if (table != null)
				table.closeConnection();
		}
	}

	@Override
	public Version getCurrentDatabaseVersion(Bundle target)
			throws MigrationException {
		logger.debug("MigrationService getCurrentDatabaseVersion"
				+ target.getSymbolicName());
		Version current = null;
		DBBundleManifest manifest = DBBundleManifest.getManifest(target);
		SQLVersionTable table = null;
		try {
			table = getVersionTable(manifest);
			// Null when the version table has no rows, because getLastVersion returns null on an
			// empty result.
			current = table.getLastVersion();
		} finally {
			if (table != null)
				table.closeConnection();
		}
		return current;
	}

	@Override
	public List<Version> getVersions(Bundle target) throws MigrationException {
		logger.debug("MigrationService getVersions bundle " + target.getSymbolicName());
		List<Version> versions = null;
		DBBundleManifest manifest = DBBundleManifest.getManifest(target);
		SQLVersionTable table = null;
		try {
			table = getVersionTable(manifest);
			// The select-all query has no ORDER BY, so rows come back in whatever order the
			// database gives; an empty table yields an empty list.
			versions = table.getAllVersions();
		} finally {
			if (table != null)
				table.closeConnection();
		}
		return versions;
	}

	@Override
	public Version migrate(Bundle target) throws MigrationException {
		Version migrateVersion = null;
		logger.debug("MigrationService migrate bundle ");
		// get bundle manifest and script
		DBBundleManifest manifest = DBBundleManifest.getManifest(target);
		MigrationScript script = getMigrationScript(target, manifest);
		//check existence of script
		if (script!=null){ 
			SQLVersionTable table = null;
			try {
				// create table processor  
				table = getVersionTable(manifest);
				MigrationScriptProcessor processor = new MigrationScriptProcessor(
	       			target, script, table);
				// STARTED and ENDED are posted only when the processor reports pending versions;
				// if migrateToLastVersion throws, ENDED is not sent.
				if (processor.migrationRequired()) {
					sendEvent("com/welvera/framework/persistence/migration/STARTED",
							target.getBundleId(), target.getSymbolicName());
					migrateVersion = processor.migrateToLastVersion();
					sendEvent("com/welvera/framework/persistence/migration/ENDED",
							target.getBundleId(), target.getSymbolicName());
				} else {
					// Nothing is pending, so the result is the highest recorded version, or null
					// if the table is empty.
					migrateVersion = table.getLastVersion();
				}
			} finally {
				if (table != null)
					table.closeConnection();
			}
		}
		return migrateVersion;
	}

	@Override
	public boolean validate(Bundle target) throws MigrationException {
		boolean res=false;
		logger.debug("MigrationService validate  bundle " + target.getSymbolicName());
		DBBundleManifest manifest = DBBundleManifest.getManifest(target);
		SQLVersionTable table = null;
		try {
			table = getVersionTable(manifest);
	    	MigrationScript script = getMigrationScript(target, manifest);
			MigrationScriptProcessor processor = new MigrationScriptProcessor(target, script,table);
	    	// True when no migration is pending for the bundle's script; as a side effect, the
	    	// version table is created if it was missing.
	    	res=!processor.migrationRequired();
		} finally {
			if (table != null)
				table.closeConnection();
		}
		return res;
	}

	private MigrationScript getMigrationScript(Bundle target,
			DBBundleManifest manifest) {
		MigrationScript script = null;
		if (target != null && manifest != null) {
			// The manifest path is resolved as a resource inside the target bundle, and that URL
			// is parsed as JSON into the script.
			URL databasePath = target.getResource(manifest.getPath());
			logger.debug("MigrationService get database Path " + databasePath);
			script = MigrationScript.loadFromJson(databasePath);
			logger.debug("MigrationService script successfully deserialized, version count:" + script.getVersions().size());
		}
		return script;
	}

	private void sendEvent(String eventTopic, Long bundleId, String bundleName) {
		logger.debug("Send event topic: {}, bundleId: {}, bundleName: {}",eventTopic,bundleId,bundleName);
		// Listeners read the keys bundleid and bundlename. postEvent delivers asynchronously, so
		// migrate and clean do not wait for handlers.
		Map<String, Object> properties = new HashMap<>();
		properties.put("bundleid", bundleId);
		properties.put("bundlename", bundleName);
		Event event = new Event(eventTopic, properties);
		eventAdmin.postEvent(event);
	}

	/**
	 * Get the database version table, creating it if it does not exist.
	 */
	private SQLVersionTable getVersionTable(Connection conn) throws MigrationException {
		// Each call builds a new wrapper on the given connection. exists() checks the metadata,
		// and initialize() runs CREATE TABLE IF NOT EXISTS only when the table is absent.
		SQLVersionTable versionTable = new SQLVersionTable(conn);
		if (!versionTable.exists())
			versionTable.initialize();
		return versionTable;
	}

	private SQLVersionTable getVersionTable(DBBundleManifest manifest)
			throws MigrationException {
		// A null manifest is rejected before any connection is opened, so callers get a
		// MigrationException rather than a failure inside MigrationDatabase.
		checkManifestIsValid(manifest);
		MigrationDatabase database = new MigrationDatabase(baseDatabasePath,
				manifest);
	    // The caller owns this connection and closes it through SQLVersionTable.closeConnection,
	    // as each public method here does in finally.
	    Connection conn=database.getDatabaseConnection();
	    return getVersionTable(conn);
	    
	}

	private void processClean(SQLVersionTable versionTable,
			DBBundleManifest manifest) throws MigrationException {
		// For example, CLEARVERSIONTABLE empties DBVersion but keeps its schema, DROPVERSIONTABLE
		// removes the table, DELETEDBFILE deletes the whole database file, and NONE reaches
		// default and only logs.
		switch (manifest.getUninstallAction()) {
		case CLEARVERSIONTABLE:
			logger.debug("MigrationService processClean: Clear version table");
			versionTable.clear();
			break;
		case DROPVERSIONTABLE:
			logger.debug("MigrationService processClean: Drop version table");
			versionTable.drop();
			break;
		case DELETEDBFILE:
			MigrationDatabase database = new MigrationDatabase(
					baseDatabasePath, manifest);
			database.deleteDatabaseFile();
			break;
		default:
			logger.debug("MigrationService processClean: No action to process");
			break;
		}
	}

	private void checkManifestIsValid(DBBundleManifest manifest)
			throws MigrationException {
		if (manifest == null) {
			logger.error("MigrationService checkManifestNotNull: cannot execute operation because bundle manifest is null ");
			throw new MigrationException(
					"MigrationService checkManifestNotNull: Cannot execute operation for bundle, because bundle manifest is null");
		}
	}
	
	/**
	 * Event admin OSGI service injection
	 * 
	 * @param eventAdmin
	 */

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	/**
	 * Event admin OSGI service ejection
	 * 
	 * @param eventAdmin
	 */
	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		// Only the currently bound instance is cleared, so unbinding an older reference after a
		// replacement keeps the new one.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}
}
