/*
 * Stand-in for the JDBC driver class of the SQLite Java wrapper (package SQLite), which no registry serves.
 * The program loads it by name ("SQLite.JDBCDriver") and opens URLs of that wrapper's form,
 * "jdbc:sqlite:/" followed by the database file's path; this one opens them with the SQLite JDBC driver
 * that Maven Central serves (org.xerial:sqlite-jdbc), handing out the wrapper's own connection class.
 */
package SQLite;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for "jdbc:sqlite:/&lt;file&gt;" URLs, e.g. "jdbc:sqlite://data/a.db" opens /data/a.db and
 * "jdbc:sqlite:/a.db" opens a.db in the working folder. Loading the class registers the driver.
 */
public class JDBCDriver implements Driver {

	private static final String PREFIX = "jdbc:sqlite:/";

	static {
		try {
			DriverManager.registerDriver(new JDBCDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Driver sqlite;

	private synchronized Driver sqlite() {
		// Created on first use, so that this driver is registered ahead of the served one.
		if (sqlite == null) {
			sqlite = new org.sqlite.JDBC();
		}
		return sqlite;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection connection = sqlite().connect("jdbc:sqlite:" + url.substring(PREFIX.length()), info);
		return connection == null ? null : new SQLite.JDBC2x.JDBCConnection(connection);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return sqlite().getPropertyInfo("jdbc:sqlite:" + url.substring(PREFIX.length()), info);
	}

	@Override
	public int getMajorVersion() {
		return sqlite().getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return sqlite().getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
