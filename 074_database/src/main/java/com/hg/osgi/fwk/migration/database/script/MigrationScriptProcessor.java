/*
 * Brings a database to the last version of a MigrationScript, with applied versions tracked in an
 * SQLVersionTable: migrateToLastVersion compares the table's last version with the script's last
 * one and either updates forward or rolls back. Each version runs in its own transaction on the
 * table's connection. An update runs the version's update actions, then adds a row holding the
 * zipped JSON of the whole version. A rollback later reads its rollback actions from that row
 * rather than from the script. Actions dispatch by kind to SQL statements or to MigrationTask
 * classes loaded through the target bundle.
 */
package com.hg.osgi.fwk.migration.database.script;

import com.google.gson.Gson;
import com.hg.osgi.fwk.migration.database.MigrationTask;
import com.hg.osgi.fwk.migration.database.Version;
import com.hg.osgi.fwk.migration.database.exception.MigrationException;
import com.hg.osgi.fwk.migration.database.impl.CompressionUtils;
import com.hg.osgi.fwk.migration.database.impl.SQLVersionTable;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationScriptProcessor {

	Logger logger = LoggerFactory.getLogger(getClass());

	private MigrationScript script;

	private SQLVersionTable table;
	
	private Bundle target;

	/**
	 * @param target the bundle used to load JAVA migration tasks
	 * @param script the migration script to apply
	 * @param versionTable the table holding the database versions
	 */
	public MigrationScriptProcessor(Bundle target, MigrationScript script, SQLVersionTable versionTable){
		logger.debug("MigrationScriptProcessor constructor");
		this.script = script;
		this.table = versionTable;
		this.target = target;
	}
	
	/**
	 * Check if a migration to last version is required
	 */
	public boolean migrationRequired() throws MigrationException{
		// A missing table or script is reported as needing migration rather than as an error.
		if (table == null || script == null){
			return true;
		}
		
		if (!table.exists()){
			return true;
		}
		
		Version tableVersion = table.getLastVersion();
		if (tableVersion == null){
			return true;
		}
		
		// Any difference counts, so a database ahead of the script (table at 5, script ending at
		// 3) also needs migrating, which migrateToLastVersion handles as a rollback.
		return (script.getLastVersion().getNumber() != tableVersion.getVersion());
	}

	/**
	 * Migrate the database to the last version of the script, updating or rolling back as needed
	 */
	public Version migrateToLastVersion() throws MigrationException {
		logger.debug("MigrationScriptProcessor run");
		Version currentDatabase = table.getLastVersion();
		MigrationVersion lastScriptVersion = script.getLastVersion();

		// A null last version means nothing is applied yet, so every script version runs; equal
		// numbers fall through both branches and the current version is returned unchanged.
		if (currentDatabase  == null || currentDatabase.getVersion() < lastScriptVersion.getNumber()){
			// Versions that needs to run
			List<MigrationVersion> versions = script.getVersions();
			currentDatabase = update(versions, currentDatabase);
		} else if (currentDatabase.getVersion() > lastScriptVersion.getNumber()) {
			currentDatabase = rollBack(lastScriptVersion.getNumber());
		}

		return currentDatabase;
	}

	/**
	 * Rollback a database version with the specified version number
	 * 
	 * @param version
	 *            the version to rollback to
	 */
	public Version rollBack(int version) throws MigrationException {
		List<Version> databaseVersions = table.getAllVersions();
		// If the table lists versions oldest first, reversing undoes them newest first: rolling
		// back to 2 from rows 1 to 4 undoes 4, then 3, and keeps 1 and 2.
		Collections.reverse(databaseVersions);

		for (Version v : databaseVersions) {
			if (v.getVersion() > version) {
				// Each version commits on its own, so a failure stops the loop with the newer
				// versions already removed from the table.
				rollbackVersion(v);
			}
		}
		
		return table.getLastVersion();
	}

	/**
	 * Run the rollback actions stored with the specified version and remove it from the version table
	 */
	public void rollbackVersion(Version version) throws MigrationException {

		// The stored script is the zipped JSON written by updateVersion, so the rollback uses the
		// actions recorded when the version was applied, not the current script's entry.
		byte[] scr = version.getScript();
		if (scr == null || scr.length == 0) {
			logger.debug("MigrationScriptProcessor Skip rollback version, because no script available");
			throw new MigrationException("MigrationScriptProcessor Skip rollback version, because no script available");
		}
		
		Connection conn = table.getConnection();
		try{
			// Start a transaction
			conn.setAutoCommit(false);
			
			// Decompress
			String rollbackScript = new String(CompressionUtils.unzipByteArray(scr));
			// Deserialize
			MigrationVersion versionScript = new Gson().fromJson(rollbackScript, MigrationVersion.class);
			// Execute actions
			for (MigrationAction task : versionScript.getRollbackactions()) {
				executeAction(task);
			}	
			
			// Remove the version from the Version Table
			table.removeVersion(version);
			
			// Commit the transaction
			commitConnection(conn);
		} catch (SQLException | IOException e){
			logger.error("Error while rollbacking the version.", e);
			// Rollback the transaction
			rollbackConnection(conn);
			throw new MigrationException(e);
		} catch (MigrationException e){
			logger.error("Error while rollbacking the version.", e);
			// Rollback the transaction
			rollbackConnection(conn);
			throw e;
		} finally {
			// End transaction
			changeAutoCommitOnConnection(conn, true);
		}
	}

	/**
	 * Applies, in list order, every script version numbered above the database version and returns
	 * the row of the last one applied, or databaseVersion when none ran. With the database at 2
	 * and script versions 1 to 4, versions 3 and 4 run; a null database version counts as 0, so
	 * every positive number runs.
	 */
	public Version update(List<MigrationVersion> versions, Version databaseVersion) throws MigrationException {
		Version newVersion = null;
		
		int dbVersion = 0;
		if (databaseVersion != null){
			dbVersion = databaseVersion.getVersion();
		}
		
		for (MigrationVersion scriptVersion : versions) {
			// A failure throws out of the loop and leaves the versions applied before it
			// committed.
			if (scriptVersion.getNumber() > dbVersion) {
				newVersion = updateVersion(scriptVersion);
			}
		}
		
		return newVersion == null ? databaseVersion: newVersion;
	}

	public Version updateVersion(MigrationVersion version) throws MigrationException {
		Version newVersion = null;
		Connection conn = table.getConnection();
		try{
			// Start a transaction
			conn.setAutoCommit(false);
			
			for (MigrationAction task : version.getUpdateactions()) {
				executeAction(task);
			}
			
			// The whole version, rollback actions included, is serialized and zipped into the row
			// so that rollbackVersion can read it back later.
			byte [] array = version.getBytes();
			newVersion = new Version(version.getNumber(), version.getDescription(), DateTime.now(), true, CompressionUtils.zipByteArray(array));
			table.addVersion(newVersion);
			
			// Commit the transaction
			commitConnection(conn);
		} catch (SQLException | IOException e){
			logger.error("Error while updating the version.", e);
			// Rollback the transaction
			rollbackConnection(conn);
			throw new MigrationException(e);
		} catch (MigrationException e){
			logger.error("Error while updating the version.", e);
			// Rollback the transaction
			rollbackConnection(conn);
			throw e;
		} finally {
			// End transaction
			changeAutoCommitOnConnection(conn, true);
		}
		
		return newVersion;
	}

	private void executeAction(MigrationAction action) throws MigrationException {
		// Matching is case-sensitive, and a null kind makes the string switch throw a
		// NullPointerException.
		switch (action.getKind()) {
		case "SQL":
			executeSQLAction(action);
			break;
		case "JAVA":
			executeJavaAction(action);
			break;
		default:
			throw new MigrationException("MigrationAction type not supported");
		}
	}
	
	private void executeSQLAction(MigrationAction action) throws MigrationException{
		Connection conn = table.getConnection();
		try(Statement stmt = conn.createStatement();){
			// The operation runs as one statement text; its result set and update count are
			// ignored.
			stmt.execute(action.getOperation());
		}catch (SQLException e){
			logger.error("MigrationScript Processor : Error while executing SQL Action " + e);
			throw new MigrationException("MigrationScript Processor : Error while executing SQL Action ", e);
		} 
	}
	
	private void executeJavaAction(MigrationAction action) throws MigrationException{
		
		try {
			// The class is resolved through the target bundle and needs a constructor without
			// arguments for newInstance.
			Object task = target.loadClass(action.getOperation()).newInstance();
			if (task instanceof MigrationTask){
				((MigrationTask) task).run(table.getConnection());
			} else {
				throw new MigrationException(
						"MigrationServiceProcess executeJavaAction: Task do not implement MigrationTask interface " + action.getOperation());
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			logger.error("MigrationScript Processor : Error while executing JAVA Action " + e);
			throw new MigrationException("MigrationScript Processor : Error while executing JAVA Action ", e);
		}
	}
	
	/**
	 * Rollback request to the database corresponding to a Connection without any change 
	 */
	private void rollbackConnection(Connection conn) throws MigrationException {
		try {
			conn.rollback();
		} catch (SQLException e) {
			logger.error("An error occured while trying to rollback requests.", e);
			throw new MigrationException("An error occured while trying to rollback requests.", e);
		}
	}
	
	/**
	 * Commit request to the database corresponding to the Connection 
	 */
	private void commitConnection(Connection conn) throws MigrationException {
		try {
			conn.commit();
		} catch (SQLException e) {
			logger.error("An error occured while trying to commit requests.", e);
			throw new MigrationException("An error occured while trying to commit requests.", e);
		}
	}

	/**
	 * Change the autocommit flag of the Connection
	 */
	private void changeAutoCommitOnConnection(Connection conn, boolean autocommit) throws MigrationException {
		try {
			conn.setAutoCommit(autocommit);
		} catch (SQLException e) {
			logger.error("An error occured while trying to change autocommit flag.", e);
			throw new MigrationException("An error occured while trying to change autocommit flag.", e);
		}
	}
}
