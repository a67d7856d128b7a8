package com.hg.osgi.fwk.migration.database.impl;

import com.hg.osgi.fwk.migration.database.exception.MigrationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The database file of a bundle: the file named in its manifest, in the databases' base folder.
 */
public class MigrationDatabase {

	private static final String DB_URL = "jdbc:sqlite:/%s";

	private final Path file;

	public MigrationDatabase(String basePath, DBBundleManifest manifest) {
		this.file = Paths.get(basePath, manifest.getName());
	}

	/**
	 * Opens a new connection to the database, creating the file (and its folder) if needed; the
	 * caller closes it.
	 */
	public Connection getDatabaseConnection() throws MigrationException {
		try {
			// A bare file name has no parent; only then is the folder creation skipped.
			if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
			// Relies on the driver JDBCDriver.load registered. Without it DriverManager throws
			// SQLException, which is reported as MigrationException.
			return DriverManager.getConnection(String.format(DB_URL, file));
		} catch (SQLException | IOException e) {
			throw new MigrationException("MigrationDatabase: cannot open database " + file, e);
		}
	}

	public void deleteDatabaseFile() throws MigrationException {
		try {
			// A missing file is not an error, so cleaning twice succeeds.
			Files.deleteIfExists(file);
		} catch (IOException e) {
			throw new MigrationException("MigrationDatabase: cannot delete database " + file, e);
		}
	}
}
