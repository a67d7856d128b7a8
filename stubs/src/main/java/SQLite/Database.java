/*
 * Stand-in for the database handle of the SQLite Java wrapper (package SQLite), which no registry
 * serves. It stands for the SQLite database behind a connection of the SQLite JDBC driver that Maven
 * Central serves (org.xerial:sqlite-jdbc), and copies databases with that driver's backup API.
 */
package SQLite;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The SQLite database behind one open connection.
 */
public class Database {

	private final Connection connection;

	/**
	 * @param connection an open connection of the SQLite JDBC driver (org.sqlite)
	 */
	public Database(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Prepares a copy of the schema srcName of this database onto the schema destName of dest;
	 * {@link Backup#backup()} makes it.
	 */
	public Backup backup(Database dest, String destName, String srcName) throws Exception {
		return new Backup(this, srcName, dest, destName);
	}

	org.sqlite.core.DB engine() throws Exception {
		try {
			return connection.unwrap(org.sqlite.SQLiteConnection.class).getDatabase();
		} catch (SQLException e) {
			throw new Exception("Not an SQLite connection: " + e.getMessage());
		}
	}

	/** The file that holds the schema of that name, or "" for an in-memory one. */
	String file(String schema) throws Exception {
		try {
			Statement statement = connection.createStatement();
			try {
				ResultSet rows = statement.executeQuery("PRAGMA database_list");
				while (rows.next()) {
					if (schema.equals(rows.getString(2))) {
						String file = rows.getString(3);
						return file == null ? "" : file;
					}
				}
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
		throw new Exception("No database " + schema);
	}
}
