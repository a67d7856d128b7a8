package com.hg.osgi.fwk.migration.database;

import com.hg.osgi.fwk.migration.database.exception.MigrationException;

import java.sql.Connection;

/**
 * A migration step written in Java: a "JAVA" action of a migration script names a class of the
 * migrated bundle that implements this interface (with a public no-argument constructor).
 */
public interface MigrationTask {

	/**
	 * Runs the step on the database, inside the transaction of its version.
	 *
	 * @param connection the connection to the migrated database
	 */
	void run(Connection connection) throws MigrationException;
}
