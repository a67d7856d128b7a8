package com.hg.osgi.fwk.migration.database.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the JDBC driver the migrated databases are opened with.
 */
final class JDBCDriver {

	static final String DRIVER_NAME = "SQLite.JDBCDriver";

	private static final Logger logger = LoggerFactory.getLogger(JDBCDriver.class);

	private JDBCDriver() {
	}

	/**
	 * Loads the driver class, which registers the driver.
	 *
	 * @return true if the driver was loaded
	 */
	static boolean load() {
		try {
			// Loading the class runs its static initializer, which registers the driver; the
			// created instance is dropped.
			Class.forName(DRIVER_NAME).newInstance();
			return true;
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			logger.error("MigrationService loadJDBCDriver: cannot load " + DRIVER_NAME, e);
			return false;
		}
	}
}
