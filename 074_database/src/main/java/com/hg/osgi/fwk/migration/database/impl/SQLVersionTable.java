/*
 * Keeps a bundle database's migration history in the DBVersion table, one row per version number
 * holding a description, a modification time in epoch milliseconds, a success flag and the script
 * bytes. Every SQL statement is built from the field-name constants, so a column rename touches
 * only those constants. Each operation first checks that the connection is non-null and wraps any
 * SQLException in a MigrationException. The connection stays open across calls until
 * closeConnection. Reads and writes assume the table exists; MigrationServiceImpl calls exists()
 * and initialize() before using it.
 */
package com.hg.osgi.fwk.migration.database.impl;

import com.hg.osgi.fwk.migration.database.Version;
import com.hg.osgi.fwk.migration.database.VersionTable;
import com.hg.osgi.fwk.migration.database.exception.MigrationException;

import java.security.InvalidParameterException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLVersion table manages versions of the database. Each record holds a
 * version number, its description, modification date, success flag and the
 * script applied for that version.
 */
public class SQLVersionTable implements VersionTable {
	
    Logger logger=LoggerFactory.getLogger(getClass());

	private static final String SQL_VERSION_TABLE_NAME = "DBVersion";
	private static final String SQL_VERSION_FIELD_NAME = "Version";
	private static final String SQL_DESCRIPTION_FIELD_NAME = "Description";
	private static final String SQL_DATE_FIELD_NAME = "Date";
	private static final String SQL_SUCCESS_FIELD_NAME = "Success";
	private static final String SQL_SCRIPT_FIELD_NAME = "Script";
	/**
	 * The column order here gives the meaning of the five INSERT placeholders bound in addVersion:
	 * version, description, date, success, script.
	 */
	private static final String SQL_FIELDS = SQL_VERSION_FIELD_NAME + ","
			+ SQL_DESCRIPTION_FIELD_NAME + "," + SQL_DATE_FIELD_NAME + ","
			+ SQL_SUCCESS_FIELD_NAME + "," + SQL_SCRIPT_FIELD_NAME;
	/**
	 * Version is the INTEGER PRIMARY KEY, so adding the same number twice fails with a
	 * MigrationException. Date holds epoch milliseconds as an integer, and IF NOT EXISTS lets
	 * initialize run again without error.
	 */
	private static final String SQL_CREATE_TABLE_REQUEST = "CREATE TABLE IF NOT EXISTS "
			+ SQL_VERSION_TABLE_NAME
			+ " ( "
			+ SQL_VERSION_FIELD_NAME
			+ " INTEGER PRIMARY KEY, "
			+ SQL_DESCRIPTION_FIELD_NAME
			+ " TEXT, "
			+ SQL_DATE_FIELD_NAME
			+ " INTEGER, "
			+ SQL_SUCCESS_FIELD_NAME
			+ " BOOL, "
			+ SQL_SCRIPT_FIELD_NAME + " BLOB)";
	private static final String SQL_CLEAR_TABLE_REQUEST = "DELETE FROM "
			+ SQL_VERSION_TABLE_NAME;
	private static final String SQL_DROP_TABLE_REQUEST = "DROP TABLE "
			+ SQL_VERSION_TABLE_NAME;
	private static final String SQL_SELECTALL_TABLE_REQUEST = "SELECT "
			+ SQL_FIELDS + " FROM " + SQL_VERSION_TABLE_NAME;
	/**
	 * Ordering by Version ascending and reading only the first row gives the lowest version; the
	 * DESC query below gives the highest. With rows 1, 2 and 5, first yields 1 and last yields 5.
	 */
	private static final String SQL_SELECTFIRST_TABLE_REQUEST = "SELECT "
			+ SQL_FIELDS + " FROM " + SQL_VERSION_TABLE_NAME + " ORDER BY "
			+ SQL_VERSION_FIELD_NAME;
	private static final String SQL_SELECTLAST_TABLE_REQUEST = "SELECT "
			+ SQL_FIELDS + " FROM " + SQL_VERSION_TABLE_NAME + " ORDER BY "
			+ SQL_VERSION_FIELD_NAME + " DESC";
	private static final String SQL_ADD_TABLE_REQUEST = "INSERT INTO "
			+ SQL_VERSION_TABLE_NAME + " (" + SQL_FIELDS + ")" + " VALUES(?,?,?,?,?)";
	/**
	 * The parameter order differs from the INSERT: the version number comes last because it is
	 * bound as the WHERE key.
	 */
	private static final String SQL_UPDATE_TABLE_REQUEST = "UPDATE "
			+ SQL_VERSION_TABLE_NAME + " SET " + SQL_DESCRIPTION_FIELD_NAME
			+ "=?, " + SQL_DATE_FIELD_NAME + "=?, " + SQL_SUCCESS_FIELD_NAME
			+ "=?, " + SQL_SCRIPT_FIELD_NAME + "=? WHERE "
			+ SQL_VERSION_FIELD_NAME + "=?";
	private static final String SQL_DELETE_TABLE_REQUEST = "DELETE FROM "
			+ SQL_VERSION_TABLE_NAME + " WHERE " + SQL_VERSION_FIELD_NAME
			+ "=?";

	/**
	 * SQL connection
	 */
	private Connection connection;

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *            Jdbc connection to be used to the database.
	 */
	public SQLVersionTable(Connection connection) {
		logger.debug("SQLVersionTable constructor");
		this.connection = connection;
	}

	@Override
	public void initialize() throws MigrationException {
		logger.debug("SQLVersionTable initialize");
		// Runs through executeUpdate; the count it returns for a DDL statement is ignored.
		execute(SQL_CREATE_TABLE_REQUEST, true);
		logger.debug("SQLVersionTable initialize done");

	}

	@Override
	public boolean exists() throws MigrationException {
		boolean res = false;
		logger.debug("SQLVersionTable exists");
		checkConnectionNull(this.connection);
		try {
			DatabaseMetaData md = this.connection.getMetaData();
			// With a null catalog and schema the name is matched in any of them, and a single
			// returned row is enough to report that the table exists.
			try (ResultSet rs = md.getTables(null, null, SQL_VERSION_TABLE_NAME,
					null);) {
				if (rs.next()) {
					res = true;
				}
			}
			logger.debug("SQLVersionTable table  exists :"+res);
			return res;

		} catch (SQLException e) {
			logger.debug("SQLVersionTable exists: SQLException during check "+e);
			throw new MigrationException(
			                            "SQLVersionTable exists: SQLException during check ",e);
		}
	}

	@Override
	public void clear() throws MigrationException {
		logger.debug("SQLVersionTable clear");
		// Removes every row but keeps the table, so later writes need no new initialize.
		execute(SQL_CLEAR_TABLE_REQUEST, false);
		logger.debug("SQLVersionTable clear done");

	}

	@Override
	public void drop() throws MigrationException {
		logger.debug("SQLVersionTable drop");
		// After a drop, exists() reports false, and reads and writes fail until initialize runs
		// again.
		execute(SQL_DROP_TABLE_REQUEST, false);
		logger.debug("SQLVersionTable drop done");

	}

	@Override
	public Version getLastVersion() throws MigrationException {
		logger.debug("SQLVersionTable getLastVersion");
		return getVersion(SQL_SELECTLAST_TABLE_REQUEST);
	}

	@Override
	public Version getFirstVersion() throws MigrationException {
		logger.debug("SQLVersionTable getFirstVersion");
		return getVersion(SQL_SELECTFIRST_TABLE_REQUEST);
	}

	@Override
	public List<Version> getAllVersions() throws MigrationException {
		logger.debug("SQLVersionTable getAllVersions");
		ArrayList<Version> versions = new ArrayList<Version>();
		checkConnectionNull(this.connection);
		// try-with-resources closes the statement and result set, while the connection stays open
		// for later calls.
		try (Statement stmt = this.connection.createStatement();) {
			try (ResultSet rs = stmt.executeQuery(SQL_SELECTALL_TABLE_REQUEST);) {
				while (rs.next()) {
					versions.add(getVersionFromResultSet(rs));
				}
			}
			return versions;
		} catch (SQLException e) {
			logger.error("SQLVersionTable executeQuery : SQLException while executing query:  "+ e);
			throw new MigrationException(
					"SQLVersionTable executeQuery : SQLException while executing query: ", e);
		}

	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * The field keeps its reference after closing, so checkConnectionNull does not catch use of a
	 * closed connection.
	 */
	public void closeConnection() throws MigrationException {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			logger.error("SQLVersionTable closeConnection : SQLException while closing connection:  "+ e);
			throw new MigrationException(
									"SQLVersionTable closeConnection : SQLException while closing connection: ", e);
		}
	}

	private Version getVersionFromResultSet(ResultSet rs) throws SQLException {
		int version = rs.getInt(SQL_VERSION_FIELD_NAME);
		String description = rs.getString(SQL_DESCRIPTION_FIELD_NAME);
		// JDBC returns 0 for a NULL Date, which becomes the epoch instant in the DateTime below. A
		// NULL script becomes a null array, and a NULL success flag becomes false.
		Long date = rs.getLong(SQL_DATE_FIELD_NAME);
		boolean success = rs.getBoolean(SQL_SUCCESS_FIELD_NAME);
		byte[] script = rs.getBytes(SQL_SCRIPT_FIELD_NAME);
		Version v = new Version(version, description, new DateTime(date),
				success, script);
		logger.debug("SQLVersionTable getAllVersions Get Version : "+ v.toString());
		return v;
	}

	@Override
	public void addVersion(Version version) throws MigrationException {
		logger.debug("SQLVersionTable addVersion");
		checkVersion(version);
		checkConnectionNull(this.connection);
		try (PreparedStatement stmt = this.connection
				.prepareStatement(SQL_ADD_TABLE_REQUEST);) {
			stmt.setInt(1, version.getVersion());
			stmt.setString(2, version.getDescription());
			// The date is stored as epoch milliseconds, the same form getVersionFromResultSet
			// turns back into a DateTime; the version needs a non-null modification date.
			stmt.setLong(3, version.getModificationDate().getMillis());
			stmt.setBoolean(4, version.getSuccess());
			// Here the script is bound as a raw byte array, whereas updateVersion wraps it in a
			// Blob.
			stmt.setBytes(5, version.getScript());
			stmt.executeUpdate();
			logger.debug("SQLVersionTable addVersion: A version record was added "+ version.toString());
		} catch (SQLException e) {
			logger.error("SQLVersionTable addVersion : SQLException while addVersion:  "+ e);
			throw new MigrationException(
					"SQLVersionTable addVersion : SQLException while addVersion: ", e);
		}

	}

	@Override
	public void removeVersion(Version version) throws MigrationException {
		logger.debug("SQLVersionTable removeVersion");
		checkVersion(version);
		checkConnectionNull(this.connection);
		try (PreparedStatement stmt = this.connection
				.prepareStatement(SQL_DELETE_TABLE_REQUEST);) {
			// Only the version number identifies the row; deleting a number that is not present
			// changes nothing and raises no error.
			stmt.setInt(1, version.getVersion());
			stmt.executeUpdate();
			logger.debug("SQLVersionTable removeVersion: A version record was deleted "+ version.toString());
		} catch (SQLException e) {
			logger.error("SQLVersionTable removeVersion : SQLException while removeVersion:  "+ e);
			throw new MigrationException(
					"SQLVersionTable removeVersion : SQLException while removeVersion: ", e);
		}

	}

	@Override
	public void updateVersion(Version version) throws MigrationException {
		logger.debug("SQLVersionTable updateVersion");
		checkVersion(version);
		checkConnectionNull(this.connection);

		try (PreparedStatement stmt = this.connection
				.prepareStatement(SQL_UPDATE_TABLE_REQUEST);) {
			stmt.setString(1, version.getDescription());
			stmt.setLong(2, version.getModificationDate().getMillis());
			stmt.setBoolean(3, version.getSuccess());
			// The Blob is created from this connection and filled with the whole script array, so
			// the driver has to support createBlob.
			Blob b = this.connection.createBlob();
			// Blob positions start at 1
			b.setBytes(1, version.getScript());
			stmt.setBlob(4, b);
			stmt.setInt(5, version.getVersion());
			// If no row has this version number, zero rows are updated and no error is raised.
			stmt.executeUpdate();
			logger.debug("SQLVersionTable updateVersion: A version record was updated "+ version.toString());
		} catch (SQLException e) {
			logger.error("SQLVersionTable updateVersion : SQLException while updateVersion:  "+ e);
			throw new MigrationException(
					"SQLVersionTable updateVersion : SQLException while updateVersion: ", e);
		}

	}

	private void checkConnectionNull(Connection connection)
			throws MigrationException {
		if (connection == null) {
			logger.error("SQLVersionTable checkConnectionNull : Cannot execute query, connection is Null");
			throw new MigrationException("SQLVersionTable checkConnectionNull : Connection is Null");
		}
	}

	/**
	 * Check argument is in error.
	 * 
	 * @param version
	 */
	private void checkVersion(Version version) {
		// A null version raises the unchecked InvalidParameterException rather than a
		// MigrationException, so it passes through callers that catch only MigrationException.
		if (version == null) {
			logger.error("SQLVersionTable checkVersion: Version parameter is null");
			throw new InvalidParameterException(
					"SQLVersionTable checkVersion: Version parameter is null");
		}
	}

	private void execute(String query, boolean update) throws MigrationException {
		checkConnectionNull(this.connection);
		try (Statement stmt = this.connection.createStatement();) {
			// The flag picks executeUpdate, used for the CREATE statement; clear and drop go
			// through execute. In either case, a failure reports the query text in the exception.
			if (update)
				stmt.executeUpdate(query);
			else
				stmt.execute(query);
		} catch (SQLException e) {
			logger.error("SQLVersionTable executeQuery : SQLException while executing query:  "+ query+" "+e);
			throw new MigrationException(
					"SQLVersionTable executeQuery : SQLException while executing query: "+ query, e);

		}
	}

	/**
	 * Reads only the first row of the ordered query and returns null when the table is empty,
	 * which getLastVersion and getFirstVersion pass straight on to their callers.
	 */
	private Version getVersion(String query) throws MigrationException {
		Version v = null;
		checkConnectionNull(this.connection);
		try (Statement stmt = this.connection.createStatement();) {
			try (ResultSet rs = stmt.executeQuery(query);) {
				if (rs.next()) {
					v = getVersionFromResultSet(rs);
					logger.debug("SQLVersionTable getVersion : "+ v.toString());
				}
			}
			return v;
		} catch (SQLException e) {
			logger.error("SQLVersionTable getVersion : SQLException while executing query:  "+ e);
			throw new MigrationException(
					"SQLVersionTable getVersion : SQLException while executing query: ", e);
		}

	}
}
