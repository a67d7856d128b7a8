/*
 * Tests the "sqlite" console commands against database files created in the folder the commands
 * use. That folder is parsed out of the "sqlite.details" output, a file is created there through
 * the SQLite data source factory, and the commands then open it by its bare name. Each test closes
 * the command session when it ends, and the missing-file test relies on no database being left
 * open.
 */
package com.zalnoren.mbs.impl.services.db.sqlite.commands;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.junit.Test;

import bundle.Program;

/** The "sqlite" console commands (345_commands) on a database file in the program's storage. */
public class SqliteCommandsTest {

	/**
	 * Base-36 nanoTime keeps file names unique for each run, so CREATE TABLE and the missing-file
	 * check never meet files from earlier runs.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	/** The folder the commands keep their database files in, as "sqlite.details" prints it. */
	static String location() throws Exception {
		// Captures the text between the single quotes after "Current database location: ".
		final Matcher m = Pattern.compile("Current database location: '([^']*)'").matcher(Program.command("sqlite.details"));
		assertTrue(m.find());
		return m.group(1);
	}

	/** Opens a database file through the program's SQLite data source factory. */
	static Connection connect(final String file) throws Exception {
		final Object factory = Program.service("org.osgi.service.jdbc.DataSourceFactory", "(osgi.jdbc.driver.class=SQLite.JDBCDriver)");
		final Properties props = new Properties();
		props.put("url", "jdbc:sqlite:/" + file);
		return ((DataSource) Program.call(factory, "createDataSource", props)).getConnection();
	}

	@Test
	public void opensAFileAndQueriesIt() throws Exception {
		final String name = "fruit-" + RUN + ".db";
		// The file is created through JDBC in the commands' own folder so that "sqlite.open" can
		// find it by name.
		final Connection c = connect(location() + "/" + name);
		try {
			final Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE fruit (name TEXT, kg REAL)");
			s.executeUpdate("INSERT INTO fruit VALUES ('apple', 1.5)");
		} finally {
			c.close();
		}

		final String open = Program.command("sqlite.open " + name);
		assertTrue(open, open.contains("File database opened"));
		// "-t" lists the tables of the open database, which appears as 'main'.
		final String tables = Program.command("sqlite.ls -t");
		assertTrue(tables, tables.contains("Tables for database: 'main'") && tables.contains("fruit"));
		final String rows = Program.command("sqlite.q \"SELECT name, kg FROM fruit\"");
		// Query output has a comma-separated header line followed by comma-separated rows, for
		// example "apple, 1.5".
		assertTrue(rows, rows.contains("name, kg") && rows.contains("apple, 1.5"));
		// Closes the session so later tests start with no database open.
		Program.command("sqlite.close");
	}

	@Test
	public void createInsertAttachAndDetachReportSuccess() throws Exception {
		final String name = "made-" + RUN + ".db";
		// Opening and closing a connection is enough to create the empty file that "sqlite.open"
		// then accepts.
		connect(location() + "/" + name).close();
		Program.command("sqlite.open " + name);
		// Both outputs are concatenated so that a single check for "Error" covers the CREATE and
		// the INSERT.
		final String made = Program.command("sqlite.q \"CREATE TABLE t (a)\"") + Program.command("sqlite.q \"INSERT INTO t VALUES (7)\"");
		assertTrue(made, !made.contains("Error") && Program.command("sqlite.q \"SELECT a FROM t\"").contains("7"));
		// "-m" attaches an in-memory database under the alias "mem".
		assertTrue(Program.command("sqlite.att -m mem").contains("'mem' attached."));
		assertTrue(Program.command("sqlite.det mem").contains("'mem' detached."));
		// A second detach of the same alias reports it as missing instead of failing silently.
		assertTrue(Program.command("sqlite.det mem").contains("Alias does not exist: 'mem'"));
		Program.command("sqlite.close");
	}

	@Test
	public void refusesToOpenAMissingFile() throws Exception {
		final String out = Program.command("sqlite.open missing-" + RUN + ".db");
		assertTrue(out, out.contains("Database file does not exist"));
		// The failed open leaves no database open, so any query is answered with the not-open
		// message.
		assertTrue(Program.command("sqlite.q \"SELECT 1\""), Program.command("sqlite.q \"SELECT 1\"").contains("SQLite database not open."));
	}
}
