package com.hg.osgi.fwk.activitylogger.core;

import com.hg.osgi.fwk.activitylogger.ActivityItem;
import com.hg.osgi.fwk.activitylogger.ActivityLoggerPersistence;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityLoggerSqlPersister implements ActivityLoggerPersistence {

	private static final String ERROR_WHILE_PREPARING_STATEMENT = "error while preparing statement";
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	private Connection connection;
	private BundleContext bc;
	private static final String DB_URL = "jdbc:sqlite:/%s";
	private static String DRIVER_NAME = "SQLite.JDBCDriver";
	private static final String KEY_VALUE_SEPARATOR = ":";
	private static final String ARGUMENT_SEPARATOR = ",";
	protected static final String INSERT_CMD = "INSERT INTO ActivityItem (id,Application,CreationDate,Topic,Arguments,Tag) VALUES (?,?,?,?,?,?)";
	protected static final String SELECT_TAGS = "SELECT DISTINCT Tag FROM ActivityItem";
	protected static final String CLEAN_CMD = "DELETE from ActivityItem WHERE Tag = ?";
	protected static String selectAllCmd;
	protected static String trimCmd;
	protected static String selectWhereTagCmd;

	/**
	 * Constructor
	 * @param bc
	 */
	public ActivityLoggerSqlPersister(BundleContext bc) {
		this.bc = bc;
		load();
		// Must run after construction because the commands embed
		// ActivityLoggerAdminImpl.historyDepth as it is at this moment. The command fields are
		// static, so a new instance rewrites them for every instance.
		createCommandsWithLimits();
	}

	/**
	 * load the jdbc driver class
	 * @return true if the driver was loaded
	 */
	private boolean load(){
		boolean res = false;
		try {
			// The outcome is returned but the constructor ignores it. If the driver is missing,
			// later connections fail and are logged, and no exception reaches the caller.
			Class.forName(DRIVER_NAME).newInstance();
			res = true;
		} catch (InstantiationException e) {
			logger.error("MigrationService loadJDBCDriver InstantiationException ",
					e);
		} catch (IllegalAccessException e) {
			logger.error("MigrationService loadJDBCDriver IllegalAccessException ",
					e);
		} catch (ClassNotFoundException e) {
			logger.error("MigrationService loadJDBCDriver ClassNotFoundException ",
					e);
		} 
		return res;
	}

	/**
	 * get all activity items by running a select query on db
	 * @return activity items list
	 */
	@Override
	public Collection<ActivityItem> getAll() {
		return executeQuery(selectAllCmd);
	}

	/**
	 * create activity items by used result set which is obtained after a
	 * statement execution
	 * @param rs
	 * @return activity items list
	 */
	private Collection<ActivityItem> getActivityItems(ResultSet rs) {
		Collection<ActivityItem> items = new ArrayList<>();
		if (rs != null) {
			try {
				while (rs.next()) {
					final ActivityItem ai = new ActivityItem(
							rs.getLong("Id"),
							rs.getString("Application"),
							rs.getString("Tag"),
							rs.getLong("CreationDate"),
							rs.getString("Topic"),
							getArguments(rs.getString("Arguments"))
							);
					items.add(ai);
				}
			} catch (SQLException e) {
				logger.error("error while creating items", e);
			}
		}
		return items;
	}

	/**
	 * Deserialize arguments string
	 * @param arguments
	 * @return arguments map
	 */
	private Map<String, String> getArguments(String arguments) {
		// Splitting on "," then ":" means keys or values containing either separator do not
		// round-trip. Such entries, and any without exactly one ":", are logged and dropped.
		Map<String, String> argumentsMap = new HashMap<>();
		if(arguments != null && !arguments.isEmpty()){
			// The trailing "," written by buildArguments yields no extra element, because split
			// drops trailing empty strings.
			for (String argument : arguments.split(ARGUMENT_SEPARATOR)) {
				String[] keyValue = argument.split(KEY_VALUE_SEPARATOR);
				if(keyValue.length == 2){
					argumentsMap.put(keyValue[0], keyValue[1]);
				} else {
					logger.error("Malformed activity item argument {}", argument);
				}
			}
		}
		return argumentsMap;
	}

	/**
	 * create a statement from command string
	 * @param sqlCmd
	 * @return statement
	 */
	private PreparedStatement getStatement(String sqlCmd) {
		PreparedStatement preparedStatement = null;
		// The statement is null when no connection is available. Every caller checks for null
		// before binding parameters.
		if (getDatabaseConnection() != null) {
			try {
				preparedStatement = getDatabaseConnection().prepareStatement(
						sqlCmd);
			} catch (SQLException e) {
				logger.error("error while preparing statement", e);
			}
		}
		return preparedStatement;
	}

	/**
	 * Getter for database connection
	 * @return database connection
	 */
	private Connection getDatabaseConnection() {
		// The connection is opened lazily and then cached for the object's lifetime. If opening
		// fails it stays null, and each later call tries to open it again.
		if (connection == null) {
			try {
				// The path is inserted after "jdbc:sqlite:/", so an absolute base path produces a
				// doubled slash.
				final String dbURL = String.format(DB_URL, buildDatabasePath(bc));
				logger.debug(
						"MigrationDatabase getConnection, try to connect to database without authentication "
								+ dbURL);
				connection = DriverManager.getConnection(dbURL);
				logger.debug(
						"MigrationDatabase getConnection, connected to database "
								+ dbURL);
			} catch (SQLException e) {
				logger.error("MigrationDatabase getConnection SQLException ",
						e);
			}
		}
		return connection;
	}

	/**
	 * Get prepared insert statement
	 * @param activityItem
	 * @return insert statement
	 */
	private PreparedStatement getInsertStatement(ActivityItem activityItem) {
		PreparedStatement preparedStatement = null;
		if (getDatabaseConnection() != null) {
			preparedStatement = getStatement(INSERT_CMD);
			if (preparedStatement != null) {
				try {
					preparedStatement.setLong(1, activityItem.getId());
					preparedStatement.setString(2,
							activityItem.getApplication());
					preparedStatement.setLong(3, activityItem.getDate());
					preparedStatement.setString(4, activityItem.getTopic());
					preparedStatement.setString(5,
							buildArguments(activityItem.getArguments()));
					preparedStatement.setString(6, activityItem.getTag());
				} catch (SQLException e) {
					logger.error("error while getting insert statement", e);
				}
			}
		}

		return preparedStatement;
	}

	/**
	 * Serialization of arguments
	 * @param arguments
	 * 
	 * @return serialized arguments string
	 */
	private String buildArguments(Map<String, String> arguments) {
		StringBuilder argumentsBuilder = new StringBuilder();
		// Produces "k1:v1,k2:v2," with a trailing separator. An empty map gives "", which
		// getArguments reads back as an empty map.
		for (Map.Entry<String, String> argument : arguments.entrySet()){
			argumentsBuilder.append(argument.getKey())
			.append(KEY_VALUE_SEPARATOR)
			.append(argument.getValue())
			.append(ARGUMENT_SEPARATOR);
		}
		return argumentsBuilder.toString();
	}

	/**
	 * Getter for db path
	 * @param bc
	 * @return database path
	 */
	private Path buildDatabasePath(BundleContext bc) {
		String basePath = bc.getProperty(DBBundleManifest.PRS_BASE_PATH);
		if (basePath == null) {
			basePath = DBBundleManifest.DEFAULT_BASE_PATH;
		}
		final DBBundleManifest manifest = DBBundleManifest.getManifest(bc
				.getBundle());
		final String dbName = manifest.getName();
		// Only logged. Paths.get still runs with the null or empty name, and a null manifest fails
		// one line earlier.
		if (dbName ==  null || dbName.isEmpty()) {
			logger.error("Database name cannot be null");
		}
		return Paths.get(basePath, dbName);
	}

	/**
	 * Insert an activity item in database thanks to an insert statement
	 * @param activityItem
	 */
	@Override
	public void add(ActivityItem activityItem) {
		executeStatement(getInsertStatement(activityItem));
	}

	/**
	 * erase the surplus of items from each Tag and only keep the number that is
	 * defined by ActivityLoggerAdmin.
	 */
	@Override
	public void trim() {
		for (String tag : getTags()) {
			cleanSurplus(tag);
		}
	}

	/**
	 * Delete the items of a tag in database thanks to a delete statement
	 * @param tag
	 */
	@Override
	public void delete(String tag) {
		PreparedStatement statement = getStatement(CLEAN_CMD);
		// If binding fails the statement still executes, and the unbound parameter is treated as
		// NULL.
		if (statement != null) {
			try {
				statement.setString(1, tag);
			} catch (SQLException e) {
				logger.error(
						"error while preparing statement", e);
			}
		}
		executeStatement(statement);
	}

	/**
	 * erase the surplus of items from specified tag and only keep the number
	 * that is defined by ActivityLoggerAdmin.
	 * @param tag
	 */
	private void cleanSurplus(String tag) {
		PreparedStatement statement = getStatement(trimCmd);
		if (statement != null) {
			try {
				statement.setString(1, tag);
				// The tag is bound twice: once for the outer DELETE filter and once for the inner
				// subquery.
				statement.setString(2, tag);
			} catch (SQLException e) {
				logger.error(ERROR_WHILE_PREPARING_STATEMENT, e);
			}
		}
		executeStatement(statement);
	}

	/**
	 * safely execute the given statement
	 * @param statement
	 * @return activity items list
	 */
	private Collection<ActivityItem> executeStatement(PreparedStatement statement) {
		if (statement != null) {
			try {
				// Every statement, including INSERT and DELETE, goes through execute. Any
				// SQLException is logged and an empty list returned, so callers cannot tell
				// failure from no rows.
				return getActivityItems(statement.execute() ? statement.getResultSet() : null);
			} catch (SQLException e) {
				logger.error("error while executing statement", e);
			}finally{
				try {
					// Closing the statement also closes its result set, so the rows must already
					// be copied into items before this runs.
					statement.close();
				} catch (SQLException e) {
					logger.error("error while closing statement", e);
				}
			}
		}
		return new ArrayList<>();
	}

	/**
	 * run a select query defined by the command parameter on database and get
	 * the result set
	 * @param command
	 * 
	 * @return activity items list
	 */
	private Collection<ActivityItem> executeQuery(String command) {
		return executeStatement(getStatement(command));
	}

	/**
	 * get each tag and all items that belong to it
	 * @return items by Tag
	 */
	@Override
	public Map<String, Collection<ActivityItem>> getByTag() {
		Map<String,Collection<ActivityItem>> itemsByTag = new HashMap<>();
		final Collection<String> tags = getTags();
		for(String tag :tags){
			final Collection<ActivityItem> activityItems=executeStatement(getByTagStatement(tag));
			// Tags whose window query returns nothing or fails are left out of the map, not mapped
			// to an empty list.
			if(!CollectionUtils.isNullOrEmpty(activityItems)){
				itemsByTag.put(tag, activityItems);
			}
		}
		return itemsByTag;
	}
	
	private PreparedStatement getByTagStatement(String tag) {
		final PreparedStatement statement = getStatement(selectWhereTagCmd);
		if (statement != null) {
			try {
				statement.setString(1, tag);
				statement.setString(2, tag);
			} catch (SQLException e) {
				logger.error("error preparing statement", e);
			}
		}
		return statement;
	}

	/**
	 * Get the list of unique Tags in the specified table based on the query.
	 * @return the list of Tags
	 */
	protected Collection<String> getTags() {
		Collection<String> tags = new ArrayList<>();
		final PreparedStatement statement = getStatement(SELECT_TAGS);
		if (statement == null) {
			return tags;
		}
		try {
			// A null tag stored in the table is returned as a null entry.
			tags.addAll(getTagsFromResulSet(statement.executeQuery()));
		} catch (SQLException e) {
			logger.error("error while selecting tags", e);
		}finally{
			try {
				statement.close();
			} catch (SQLException e) {
				logger.error("error while closing statement", e);
			}
		}
		return tags;
	}

	/**
	 * Get tags from the given result set
	 * @param rs
	 * @return tags list
	 */
	private Collection<String> getTagsFromResulSet(ResultSet rs) {
		Collection<String> tags = new ArrayList<>();
		if(rs != null){
			try {
				while(rs.next()){
					tags.add(rs.getString("Tag"));
				}
			} catch (SQLException e) {
				logger.error("error while getting tags", e);
			}
		}
		return tags;
	}

	/**
	 * Build sql commands given the history depth
	 */
	protected final void createCommandsWithLimits() {
		// Without a LIMIT the inner set is every id, so the min is the oldest date and this
		// returns every row in date order.
		selectAllCmd = "SELECT *"
				+ " FROM ActivityItem"
				+ " WHERE CreationDate >= (SELECT min(CreationDate)"
				+ " from ActivityItem"
				+ " where Id IN (SELECT id"
				+ " FROM ActivityItem"
				+ " ORDER BY CreationDate DESC"
				+ "))" + " ORDER BY CreationDate ASC";
		// Deletes rows of the tag older than the oldest of its newest historyDepth rows. With
		// historyDepth 3 and dates 1,2,5,7,9 the subquery min is 5, so rows dated 1 and 2 go. Rows
		// sharing that boundary date are all kept.
		trimCmd = "DELETE from ActivityItem WHERE Tag = ? AND CreationDate < (SELECT min(CreationDate)"
				+ " from ActivityItem"
				+ " where Id IN (SELECT id FROM ActivityItem WHERE Tag = ?"
				+ " ORDER BY CreationDate DESC LIMIT "
				+ ActivityLoggerAdminImpl.historyDepth + "))";
		// Same window as trimCmd but read-only. Rows tied on the boundary date can make the result
		// longer than historyDepth.
		selectWhereTagCmd = "SELECT *"
				+ " FROM ActivityItem"
				+ " WHERE Tag=? AND CreationDate >= (SELECT min(CreationDate)"
				+ " FROM ActivityItem"
				+ " WHERE Id IN (SELECT id"
				+ " FROM ActivityItem"
				+ " WHERE Tag=?"
				+ " ORDER BY CreationDate DESC LIMIT "
				+ ActivityLoggerAdminImpl.historyDepth + ")) ORDER BY CreationDate ASC";
	}
}
