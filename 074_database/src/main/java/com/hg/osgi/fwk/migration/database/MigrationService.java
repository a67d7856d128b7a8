package com.hg.osgi.fwk.migration.database;

import com.hg.osgi.fwk.migration.database.exception.MigrationException;

import java.util.List;

import org.osgi.framework.Bundle;

/**
 * Migrates the database of a bundle (named in its manifest headers) to the last version of the
 * migration script the bundle holds, and reads or cleans its recorded versions.
 */
public interface MigrationService {

	/**
	 * Applies the bundle's uninstall action to its database (clear or drop the version table,
	 * or delete the database file).
	 */
	void clean(Bundle target) throws MigrationException;

	/**
	 * @return the last version recorded for the bundle's database, or null if none
	 */
	Version getCurrentDatabaseVersion(Bundle target) throws MigrationException;

	/**
	 * Every version recorded for the bundle's database; each one carries its own success flag, so
	 * failed attempts can appear.
	 */
	List<Version> getVersions(Bundle target) throws MigrationException;

	/**
	 * Brings the bundle's database to the last version of its script.
	 *
	 * @return the version reached, or null when the bundle has no migration script
	 */
	Version migrate(Bundle target) throws MigrationException;

	/**
	 * @return true when the bundle's database is at the last version of its script
	 */
	boolean validate(Bundle target) throws MigrationException;
}
