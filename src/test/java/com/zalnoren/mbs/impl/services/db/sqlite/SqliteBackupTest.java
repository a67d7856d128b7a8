/*
 * Tests the SQLite component by building data sources on files under target through the
 * DataSourceFactory whose driver class is SQLite.JDBCDriver. One test fills a source database and
 * backs it up into a second file. The other restores a saved database over a live one that holds a
 * different table, then checks that only the saved schema remains.
 */
package com.zalnoren.mbs.impl.services.db.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Test;

import bundle.Program;

/** The SQLite component (297_mbs): data sources for "jdbc:sqlite:/" URLs and their backup. */
public class SqliteBackupTest {

	/**
	 * A base-36 nanoTime stamp gives each run new file names, so CREATE TABLE never hits a table
	 * left over from an earlier run.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	private static DataSource dataSource(final String file) throws Exception {
		final Properties props = new Properties();
		props.put("url", "jdbc:sqlite:/" + file);
		return (DataSource) Program.call(Program.service("org.osgi.service.jdbc.DataSourceFactory",
				"(osgi.jdbc.driver.class=SQLite.JDBCDriver)"), "createDataSource", props);
	}

	@Test
	public void backupCopiesTheWholeDatabase() throws Exception {
		final DataSource src = dataSource("target/sqlite-" + RUN + "-src.db");
		final DataSource copy = dataSource("target/sqlite-" + RUN + "-copy.db");
		final Connection c = src.getConnection();
		try {
			c.createStatement().executeUpdate("CREATE TABLE room (name TEXT)");
			c.createStatement().executeUpdate("INSERT INTO room VALUES ('kitchen')");
		} finally {
			c.close();
		}

		// The backup runs from src into copy; afterwards copy must hold the row written to src.
		Program.call(Program.service("com.zalnoren.mbs.services.db.sql.DataSourceBackup"), "backup", src, copy);

		final Connection r = copy.getConnection();
		try {
			final ResultSet rows = r.createStatement().executeQuery("SELECT name FROM room");
			assertTrue(rows.next());
			assertEquals("kitchen", rows.getString(1));
		} finally {
			r.close();
		}
	}

	@Test
	public void restoreReplacesWhatTheTargetHeld() throws Exception {
		final DataSource saved = dataSource("target/sqlite-" + RUN + "-saved.db");
		final DataSource live = dataSource("target/sqlite-" + RUN + "-live.db");
		Connection c = saved.getConnection();
		try {
			c.createStatement().executeUpdate("CREATE TABLE scene (name TEXT)");
		} finally {
			c.close();
		}
		c = live.getConnection();
		try {
			c.createStatement().executeUpdate("CREATE TABLE junk (x INTEGER)");
		} finally {
			c.close();
		}

		// Restore copies saved over live, in that argument order.
		Program.call(Program.service("com.zalnoren.mbs.services.db.sql.DataSourceBackup"), "restore", saved, live);

		c = live.getConnection();
		try {
			// group_concat joins every table name in the file; "scene" alone means the live file's
			// "junk" table was replaced, not merged.
			final ResultSet tables = c.createStatement().executeQuery("SELECT group_concat(name) FROM sqlite_master WHERE type='table'");
			assertTrue(tables.next());
			assertEquals("scene", tables.getString(1));
		} finally {
			c.close();
		}
	}
}
