/*
 * Publishes SQLite as an OSGi DataSourceFactory and DataSourceBackup service. On activation the
 * SQLite JDBC driver class is loaded by name. On deactivation the SQLite JDBCDriver instances are
 * removed from DriverManager. Both steps go through PrivilegedRunner, which receives this
 * component and an id that dispatchPrivileged switches on. Only plain data sources are created,
 * and backups use SQLite's own backup API to copy one database into another.
 */
package com.zalnoren.mbs.impl.services.db.sqlite;

import SQLite.Backup;
import SQLite.Database;
import SQLite.JDBC2x.JDBCConnection;
import SQLite.JDBCDataSource;
import SQLite.JDBCDriver;

import com.zalnoren.mbs.services.db.sql.DataSourceBackup;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.jdbc.DataSourceFactory;

/**
 * Registered immediately under both service interfaces, with driver class, name and version
 * properties that DataSourceFactory consumers can match on.
 */
@Component(
		name = "SQLite", 
		immediate = true, 
		property = { DataSourceFactory.OSGI_JDBC_DRIVER_CLASS + "=SQLite.JDBCDriver",
				DataSourceFactory.OSGI_JDBC_DRIVER_NAME + "=SQLite/JDBC",
				DataSourceFactory.OSGI_JDBC_DRIVER_VERSION + "=1.20150419", }, 
		service = { DataSourceFactory.class, DataSourceBackup.class })
public class SQLiteComponent implements DataSourceFactory, DataSourceBackup , PrivilegedDispatcher {
	private static final String METHOD_NOT_SUPPORTED = "Method not supported";

	public static final String SQLITE_JDBC_DRIVER = "SQLite.JDBCDriver";

	// Ids for dispatchPrivileged; each must match a case in its switch, or the call falls through
	// and returns null.
	private static final int CLASS_FORNAME = 0;
	private static final int DEREGISTER_DRIVERS = 1;


	@Activate
	public void activate() throws Exception {
		// Class.forName with one argument also initialises the driver class, so this runs before
		// any data source is used.
		PrivilegedRunner.doPrivileged(null, this, CLASS_FORNAME, null);
	}

	@Deactivate
	public void deactivate() throws Exception {
		// Removes only SQLite JDBCDriver instances, leaving other registered drivers in
		// DriverManager alone.
		PrivilegedRunner.doPrivileged(null, this, DEREGISTER_DRIVERS, null);
	}

	@Override
	public DataSource createDataSource(Properties props) throws SQLException {
		// The URL is the only property read; if JDBC_URL is absent, Properties.get yields null and
		// that null is passed to JDBCDataSource.
		return new JDBCDataSource((String) props.get(DataSourceFactory.JDBC_URL));
	}

	// Pooled, XA and driver creation are refused with an SQLException rather than returning null.
	@Override
	public ConnectionPoolDataSource createConnectionPoolDataSource(Properties props) throws SQLException {
		throw new SQLException(METHOD_NOT_SUPPORTED);
	}

	@Override
	public XADataSource createXADataSource(Properties props) throws SQLException {
		throw new SQLException(METHOD_NOT_SUPPORTED);
	}

	@Override
	public Driver createDriver(Properties props) throws SQLException {
		throw new SQLException(METHOD_NOT_SUPPORTED);
	}

	@Override
	public void backup(DataSource srcDS, DataSource targetDS) throws SQLException {
		doBackup(srcDS, targetDS);

	}

	@Override
	public void restore(DataSource srcDS, DataSource targetDS) throws SQLException {
		// Copies in the same direction as backup, from srcDS into targetDS, so a caller restoring
		// passes the backup store as srcDS.
		doBackup(srcDS, targetDS);
	}

	private static void doBackup(DataSource src, DataSource target) throws SQLException {
		Connection srcCConnection = null;
		Connection targetConnection = null;
		try {
			srcCConnection = src.getConnection();
			// The cast needs a connection from SQLite's own JDBC classes; any other DataSource
			// fails here with ClassCastException.
			Database srcDB = ((JDBCConnection) srcCConnection).getSQLiteDatabase();

			targetConnection = target.getConnection();
			Database targetDB = ((JDBCConnection) targetConnection).getSQLiteDatabase();

			// Copies the source's main database into the target's main database; attached
			// databases are not included.
			Backup backup = srcDB.backup(targetDB, "main", "main");
			backup.backup();
			backup.finish();
		} catch (SQLite.Exception sqml) {
			// The SQLite.Exception becomes the cause of a message-less SQLException, so callers
			// only face the declared exception type.
			SQLException e = new SQLException();
			e.initCause(sqml);
			throw e;
		} finally {
			// Close failures are ignored so they cannot replace an exception already thrown from
			// the try block, and each connection is closed on its own.
			if (srcCConnection != null) {
				try {
					srcCConnection.close();
				} catch (SQLException e) {
				}
			}
			if (targetConnection != null) {
				try {
					targetConnection.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public Object dispatchPrivileged(int methodID, Object arg0, Object arg1, Object arg2, Object arg3) throws ClassNotFoundException, SQLException {
		switch (methodID) {
			case CLASS_FORNAME:
				return Class.forName(SQLITE_JDBC_DRIVER);
			case DEREGISTER_DRIVERS:
				// Walks the drivers DriverManager reports to this caller and deregisters each one
				// that is a JDBCDriver.
				Enumeration<Driver> drivers = DriverManager.getDrivers();
				while (drivers.hasMoreElements()) {
					Driver driver = drivers.nextElement();
					if (driver instanceof JDBCDriver) {
						DriverManager.deregisterDriver(driver);
					}
				}
				break;
		}
		// The deregister path and any unknown id both return null.
		return null;
	}

}
