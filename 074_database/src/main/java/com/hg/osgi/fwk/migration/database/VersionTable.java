package com.hg.osgi.fwk.migration.database;

import com.hg.osgi.fwk.migration.database.exception.MigrationException;

import java.util.List;

/**
 * The table of a database that records the versions the database has been migrated to.
 */
public interface VersionTable {

	/**
	 * Creates the table if it does not exist.
	 */
	void initialize() throws MigrationException;

	/**
	 * Only tells whether the table is present. Unlike initialize, it never creates it.
	 */
	boolean exists() throws MigrationException;

	/**
	 * Removes all recorded versions, keeping the table.
	 */
	void clear() throws MigrationException;

	/**
	 * Removes the table.
	 */
	void drop() throws MigrationException;

	/**
	 * @return the highest recorded version, or null if none
	 */
	Version getLastVersion() throws MigrationException;

	/**
	 * @return the lowest recorded version, or null if none
	 */
	Version getFirstVersion() throws MigrationException;

	List<Version> getAllVersions() throws MigrationException;

	void addVersion(Version version) throws MigrationException;

	void removeVersion(Version version) throws MigrationException;

	void updateVersion(Version version) throws MigrationException;
}
