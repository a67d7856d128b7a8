package com.hg.osgi.fwk.database.storage.sql;

import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.items.StorageItemType;
import com.hg.osgi.fwk.database.storage.sql.utils.SqlDBUtils;

import java.security.InvalidParameterException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SqlStorageSetConfiguration allow to get/add/remove StorageSetConfiguration from SQL database.
 *
 */
public class SqlStorageSetConfiguration {

  /** Logger. */
  Logger logger = LoggerFactory.getLogger(getClass());

  /** Name of the table containing extensions in the database. */
  public static final String SQL_STORAGE_SET_EXTENSION_TABLE_NAME = "StorageSetExtension";

  /** Name of the table containing configurations information in the database. */
  public static final String SQL_STORAGE_SET_TABLE_NAME = "StorageSet";

  /** SQL where clause for StorageSetConfigurationID. */
  private static final String SQL_WHERE_STORAGESET_ID_CLAUSE = " WHERE StorageSet_ID = ?";

  /** SQL INSERT request to insert a new StorageSetConfiguration in the database. */
  private static final String SQL_INSERT_CONFIGURATION_REQUEST = "INSERT INTO "
      + SQL_STORAGE_SET_TABLE_NAME + " (CreationDate, SampleKind, DueDate, MaximumSize, IsCacheEnabled) VALUES (?,?,?,?,?)";

  /** SQL INSERT request to insert a new StorageSet Extension in the database. */
  private static final String SQL_INSERT_CONFIGURATION_EXTENSION_REQUEST = "INSERT INTO "
      + SQL_STORAGE_SET_EXTENSION_TABLE_NAME + " (FieldKey, FieldValue, StorageSet_Id) VALUES (?,?,?)";

  /** SQL UPDATE request for updating a StorageSetConfiguration entry. */
  private static final String SQL_UPDATE_CONFIGURATION_REQUEST = "UPDATE " + SQL_STORAGE_SET_TABLE_NAME
      + " SET DueDate = ?, MaximumSize = ?, IsCacheEnabled = ?, ToDelete = ? WHERE Id = ?";

  /** SQL UPDATE request for updating a StorageSetConfiguration extension entry. */
  private static final String SQL_UPDATE_CONFIGURATION_EXTENSION_REQUEST_BY_STORAGESET_ID_REQUEST = "UPDATE "
      + SQL_STORAGE_SET_EXTENSION_TABLE_NAME
      + " SET FieldValue = ? WHERE StorageSet_ID = ? AND  FieldKey = ?";

  /** SQL DELETE request. Delete statement without any where clause. */
  private static final String SQL_DELETE_CONFIGURATION_REQUEST = "DELETE FROM " + SQL_STORAGE_SET_TABLE_NAME;

  /** SQL DELETE configuration request by id. */
  private static final String SQL_DELETE_CONFIGURATION_REQUEST_BY_ID = "DELETE FROM " + SQL_STORAGE_SET_TABLE_NAME
      + " WHERE Id = ?";

  /** SQL DELETE for the StorageSetConfiguration extension table without any where clause. */
  private static final String SQL_DELETE_CONFIGURATION_EXTENSION_REQUEST = "DELETE FROM "
      + SQL_STORAGE_SET_EXTENSION_TABLE_NAME;

  /** SQL DELETE for the StorageSetConfiguration extension table delete statement with where clause. */
  private static final String SQL_DELETE_CONFIGURATION_EXTENSION_BY_STORAGESET_ID_REQUEST = "DELETE FROM "
      + SQL_STORAGE_SET_EXTENSION_TABLE_NAME + SQL_WHERE_STORAGESET_ID_CLAUSE;

  /** SQL GET Request for getting all StorageSetConfiguration present in the database. */
  private static final String SQL_GET_CONFIGURATION_REQUEST = "SELECT Id, CreationDate, SampleKind, "
      + "DueDate, MaximumSize, IsCacheEnabled, ToDelete FROM " + SQL_STORAGE_SET_TABLE_NAME;

  /** SQL GET Request for getting a StorageSetConfiguration by its ID. */
  private static final String SQL_GET_CONFIGURATION_REQUEST_BY_ID = "SELECT Id, CreationDate, SampleKind, "
      + "DueDate, MaximumSize, IsCacheEnabled, ToDelete FROM " + SQL_STORAGE_SET_TABLE_NAME + " WHERE Id = ?";

  /** SQL GET Request for getting all StorageSetConfiguration extensions present in the database. */
  private static final String SQL_GET_CONFIGURATION_EXTENSION_REQUEST = "SELECT Id, FieldKey, FieldValue, StorageSet_ID "
      + "FROM " + SQL_STORAGE_SET_EXTENSION_TABLE_NAME;

  /** SQL GET Request for getting a StorageSetConfiguration extension by its ID. */
  private static final String SQL_GET_CONFIGURATION_EXTENSION_BY_STORAGESET_ID_REQUEST = "SELECT Id, "
      + "FieldKey, FieldValue, StorageSet_ID FROM " + SQL_STORAGE_SET_EXTENSION_TABLE_NAME + SQL_WHERE_STORAGESET_ID_CLAUSE;

  /** Error message for no connection exception. */
  private static final String NO_CONNECTION_ERROR = "No connection available for the add operation.";

  /** Database connection information. */
  private SqlDataSource sqlDataSource;

  /**
   * SqlStorageSetConfiguration constructor with a SqlDataSource.
   * 
   * @param sqlDataSource
   *          SqlDataSource
   */
  public SqlStorageSetConfiguration(SqlDataSource sqlDataSource) {
    this.sqlDataSource = sqlDataSource;
  }

  /**
   * Add a new StorageSetConfiguration in the database.
   * 
   * @param cfg
   *          StorageSetConfiguration object.
   * @return The new StorageSetConfiguration created and saved in the database.
   * @throws StorageException
   *           If an error occurred while trying to add the configuration.
   */
  public StorageSetConfiguration add(StorageSetConfiguration cfg) throws StorageException {
    // An id marks a configuration that is already stored, so only a new one without an id is
    // accepted; the database assigns the id during the insert.
    if ((cfg == null) || (cfg.getId() != null)) {
      String errorMsg = "An error occured while trying to add StorageSetConfiguration: the cfg object is null or the id is not null.";
      logger.error(errorMsg);
      throw new InvalidParameterException(errorMsg);
    }

    StorageSetConfiguration result = cfg;

    // The configuration row and its extension rows are written in one transaction, so either both
    // are committed or both are rolled back.
    Connection connection = sqlDataSource.getConnection();

    if (connection != null) {
      SqlDBUtils.setConnectionNonAutoCommit(connection);
      try {
        executeInsert(connection, cfg);
        // The generated id must be read on the same connection right after the insert and before
        // the extension inserts, because the extension rows reference it through StorageSet_Id. A
        // new object is built from cfg carrying that id, and it is what the method returns.
        result = new StorageSetConfiguration(SqlDBUtils.getLastGeneratedId(connection), cfg);
        // The extensions are read from the new object rather than from cfg, so they are stored
        // under the id that was just generated.
        executeInsertExtensions(connection, result.getId(), result.getExtensions());
        SqlDBUtils.commit(connection);
      } catch (StorageException e) {
        SqlDBUtils.rollback(connection);
        throw e;
      } finally {
        // The connection is closed on success and on failure, after the commit or rollback has
        // run.
        SqlDBUtils.closeConnection(connection);
      }
    } else {
      logger.debug(NO_CONNECTION_ERROR);
      throw new StorageException("No connection is available.");
    }

    return result;
  }

  /**
   * Update the configuration with the new values from the cfg object.
   * 
   * @param cfg
   *          Configuration to update.
   * @throws StorageException
   *           Operation failed.
   */
  public void update(StorageSetConfiguration cfg) throws StorageException {
    // Updates are matched by Id, so an object that was never stored cannot be updated.
    if ((cfg == null) || (cfg.getId() == null)) {
      String errorMsg = "The configuration to update is null or has no id.";
      logger.error(errorMsg);
      throw new InvalidParameterException(errorMsg);
    }

    Connection connection = sqlDataSource.getConnection();

    if (connection != null) {
      try {
        // The configuration row and its extension values are updated in one transaction.
        SqlDBUtils.setConnectionNonAutoCommit(connection);
        executeUpdate(connection, cfg);
        // Extension values are only updated for keys that already exist. A key with no row for
        // this configuration matches nothing and is not inserted.
        executeUpdateExtensions(connection, cfg.getId(), cfg.getExtensions());
        SqlDBUtils.commit(connection);
      } catch (StorageException e) {
        SqlDBUtils.rollback(connection);
        throw e;
      } finally {
        SqlDBUtils.closeConnection(connection);
      }
    } else {
      // Unlike add, a missing connection is only logged here. The method returns without an
      // exception and nothing is written.
      logger.debug(NO_CONNECTION_ERROR);
    }
  }

  /**
   * Permanently removes every storage set configuration and their extensions from the database.
   * 
   * @throws StorageException
   *           If an error occurred while trying to remove the configuration.
   */
  public void clear() throws StorageException {
    // A null id selects the statements without a WHERE clause, which empty both tables.
    executeDelete(null);
  }

  /**
   * Remove the StorageSetConfiguration and its extensions from database.
   * 
   * @param cfg
   *          StorageSetConfiguration object.
   * @throws StorageException
   *           If an error occurred while trying to remove the configuration.
   */
  public void remove(StorageSetConfiguration cfg) throws StorageException {
    if ((cfg == null) || (cfg.getId() == null)) {
      String errorMsg = "An error occured while trying to remove StorageSetConfiguration: the cfg object is null or the id is not null.";
      logger.error(errorMsg);
      throw new InvalidParameterException(errorMsg);
    }

    // The configuration and its extensions are deleted in a single transaction.
    executeDelete(cfg.getId());

  }

  /**
   * Get all StorageSetConfiguration present in the database.
   * 
   * @return List of StorageSetConfiguration present in the database.
   * @throws StorageException
   *           If an error occurred while geting the configuration from the database.
   */
  public List<StorageSetConfiguration> getAll() throws StorageException {
    // A null id selects every configuration together with all of its extensions.
    return executeGet(null);
  }

  /**
   * Get the StorageSetConfiguration having the storageSetConfigurationId parameter as ID.
   * 
   * @param storageSetConfigurationId
   *          Id of the StorageSetConfiguration object to get from database.
   * @return The storage set configuration, or null if it is not found.
   * @throws StorageException
   *           If an error occurred while geting the configuration from the database.
   */
  public StorageSetConfiguration get(int storageSetConfigurationId) throws StorageException {
    // Ids start at 1, so 0 and negative values are rejected before the database is queried.
    if (storageSetConfigurationId < 1) {
      String errorMsg = "The id passed in parameter is not valid: <1.";
      logger.error(errorMsg);
      throw new InvalidParameterException(errorMsg);
    }
    List<StorageSetConfiguration> cfgs = executeGet(storageSetConfigurationId);
    // Any result size other than one, including an empty result when no row matches, is returned
    // as null.
    if (cfgs.size() == 1) {
      return cfgs.get(0);
    }

    return null;
  }

  /**
   * Add new extension referenced by the configurationId param.
   * 
   * @param configurationId
   *          Id of the configuration to update.
   * @param extensions
   *          Extension to add.
   * @throws StorageException
   *           Operation failed.
   */
  public void addExtensions(Integer configurationId, Map<String, String> extensions) throws StorageException {
    // Adding inserts a new row for every key, even when the key already exists for this
    // configuration.
    addOrUpdateExtensions(configurationId, extensions, false);
  }

  /**
   * Update extension for the configuration referenced by the configurationId param.
   * 
   * @param configurationId
   *          Id of the configuration to update.
   * @param extensions
   *          Extensions to update.
   * @throws StorageException
   *           Operation failed.
   */
  public void updateExtensions(Integer configurationId, Map<String, String> extensions) throws StorageException {
    addOrUpdateExtensions(configurationId, extensions, true);
  }

  /**
   * Add new extension referenced by the configurationId param if update is false or update existing extension if update
   * true.
   * 
   * @param configurationId
   *          Id of the configuration to update.
   * @param extensions
   *          Extension to add or update.
   * @param update
   *          If true, then the extensions are updated else they are inserted.
   * @throws StorageException
   *           If the operation failed.
   */
  private void addOrUpdateExtensions(Integer configurationId, Map<String, String> extensions, boolean update)
      throws StorageException {
    // An empty map is rejected as well as a null one, because an empty map would open a
    // transaction that writes nothing.
    if ((configurationId == null) || (extensions == null) || (extensions.isEmpty())) {
      String errorMsg = "Impossible to add extensions to configuration as parameters are not valid.";
      logger.error(errorMsg);
      throw new InvalidParameterException(errorMsg);
    }

    Connection connection = sqlDataSource.getConnection();

    if (connection != null) {
      try {
        SqlDBUtils.setConnectionNonAutoCommit(connection);
        // The update flag chooses between UPDATE statements for existing keys and INSERT
        // statements for new rows. Both run inside the same commit and rollback handling.
        if (update) {
          executeUpdateExtensions(connection, configurationId, extensions);
        } else {
          executeInsertExtensions(connection, configurationId, extensions);
        }
        SqlDBUtils.commit(connection);
      } catch (StorageException e) {
        SqlDBUtils.rollback(connection);
        throw e;
      } finally {
        SqlDBUtils.closeConnection(connection);
      }
    } else {
      logger.debug(NO_CONNECTION_ERROR);
      throw new StorageException("No connection is available.");
    }
  }

  /**
   * Delete the configuration or all configurations from the database with their extensions.
   * 
   * @param id
   *          Id of the configuration to delete, or null to delete all configurations.
   * @throws StorageException
   *           If the operation failed.
   */
  private void executeDelete(Integer id) throws StorageException {

    String[] requests = null;
    if (id == null) {
      // Drop all configs and extensions.
      requests = new String[] { SQL_DELETE_CONFIGURATION_EXTENSION_REQUEST, SQL_DELETE_CONFIGURATION_REQUEST };
    } else {
      // Drop only the configuration having id == id
      requests = new String[] { SQL_DELETE_CONFIGURATION_EXTENSION_BY_STORAGESET_ID_REQUEST,
          SQL_DELETE_CONFIGURATION_REQUEST_BY_ID };
    }

    Connection connection = sqlDataSource.getConnection();
    // Without a connection the delete is skipped and only a debug message is logged. No exception
    // reaches the caller.
    if (connection == null) {
      logger.debug(NO_CONNECTION_ERROR);
      return;
    }

    PreparedStatement statement = null;
    try {
      SqlDBUtils.setConnectionNonAutoCommit(connection);

      // Each request is prepared again on the same variable, so only the last statement is handed
      // to the close call in finally.
      for (String deleteRequest : requests) {
        statement = connection.prepareStatement(deleteRequest);

        // Only the statements selected for a single id have a parameter. The statements that
        // delete every row have none and must not be bound.
        if (id != null) {
          statement.setInt(1, id);
        }

        statement.execute();
      }
      SqlDBUtils.commit(connection);
    } catch (StorageException | SQLException e) {
      SqlDBUtils.rollback(connection);
      String errorMsg = "The executeDelete operation failed.";
      logger.error(errorMsg, e);
      throw new StorageException(errorMsg, e);
    } finally {
      SqlDBUtils.closeStatementAndConnection(statement, connection);
    }

  }

  /**
   * Get storage set configurations from the database.
   * 
   * @param id
   *          StorageSet ID. If null, all configurations are returned.
   * @return Storage set configuration(s) from database.
   * @throws StorageException
   *           If an error occurred while geting configuration(s) in database.
   */
  private List<StorageSetConfiguration> executeGet(Integer id) throws StorageException {
    List<StorageSetConfiguration> result = new ArrayList<>();

    String getRequest = null;
    if (id != null) {
      getRequest = SQL_GET_CONFIGURATION_REQUEST_BY_ID;
    } else {
      getRequest = SQL_GET_CONFIGURATION_REQUEST;
    }
    Connection connection = sqlDataSource.getConnection();

    // Without a connection an empty list is returned instead of an exception, so callers cannot
    // tell "no connection" from "no data".
    if (connection != null) {
      result = executeGetStatement(connection, getRequest, id);
    } else {
      logger.debug(NO_CONNECTION_ERROR);
    }

    return result;
  }

  /**
   * Execute the getRequest.
   * 
   * @param connection
   *          SQL connection.
   * @param getRequest
   *          GET SQL request.
   * @param id
   *          For the getRequest by id request.
   * @return The result statement.
   * @throws StorageException
   *           If an error occured during the execution.
   */
  private List<StorageSetConfiguration> executeGetStatement(Connection connection, String getRequest, Integer id)
      throws StorageException {
    List<StorageSetConfiguration> result = new ArrayList<>();

    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      statement = connection.prepareStatement(getRequest);

      if (id != null) {
        statement.setInt(1, id);
      }

      // execute() returns true when the statement produced a result set, which is the case for
      // these SELECT statements.
      if (statement.execute()) {
        resultSet = statement.getResultSet();
        while (resultSet.next()) {
          result.add(createConfigurationFromResultSet(resultSet));
        }

        // Extensions are loaded on the same connection after the configuration rows have been
        // read, and are attached to the objects in result.
        getExtensionsForConfigurations(connection, result);
      }
    } catch (SQLException e) {
      String errorMsg = "The execute Get operation failed.";
      logger.error(errorMsg, e);
      throw new StorageException(errorMsg, e);
    } finally {
      // The connection passed in is closed here, so it cannot be used after this method returns.
      SqlDBUtils.closeResultSetStatementAndConnection(resultSet, statement, connection);
    }

    return result;
  }

  /**
   * Get the extensions for every configurations. Added them as parameter.
   * 
   * @param connection
   *          Connection to the database.
   * @param configurations
   *          list of configuration to add the extension.
   * @throws StorageException
   *           If an error occured in the getExtensionsForConfigurations request.
   */
  private void getExtensionsForConfigurations(Connection connection, List<StorageSetConfiguration> configurations)
      throws StorageException {
    String request = null;

    // With exactly one configuration, only its extension rows are queried. With zero or several
    // configurations, all extension rows are read and then matched to configurations by id.
    if (configurations.size() == 1) {
      request = SQL_GET_CONFIGURATION_EXTENSION_BY_STORAGESET_ID_REQUEST;
    } else {
      request = SQL_GET_CONFIGURATION_EXTENSION_REQUEST;
    }

    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      statement = connection.prepareStatement(request);

      if (configurations.size() == 1) {
        // The bound parameter is the id of the single configuration. It must match the
        // one-configuration choice of request made above.
        statement.setInt(1, configurations.get(0).getId());
      }

      if (statement.execute()) {
        resultSet = statement.getResultSet();
        Map<Integer, Map<String, String>> res = createMapExtensionFromResultSet(resultSet);
        setExtensionsToConfiguration(configurations, res);
      }
    } catch (SQLException e) {
      String errorMsg = "The execute Get extensions operation failed.";
      logger.error(errorMsg, e);
      throw new StorageException(errorMsg, e);
    } finally {
      SqlDBUtils.closeResultSetStatementAndConnection(resultSet, statement, connection);
    }
  }

  /**
   * Create a map of extensions for every configurations.
   * 
   * @param resultSet
   *          Get extension result set.
   * @return a map for every extension key.
   * @throws SQLException
   *           If an error occured while reading the result set.
   */
  private Map<Integer, Map<String, String>> createMapExtensionFromResultSet(ResultSet resultSet) throws SQLException {
    Map<Integer, Map<String, String>> extensions = new HashMap<Integer, Map<String, String>>();

    while (resultSet.next()) {
      // Column 4 is StorageSet_ID and is used to group rows by configuration. Columns 2 and 3 hold
      // the key and the value. Selected columns: Id, FieldKey, FieldValue, StorageSet_ID.
      Integer id = resultSet.getInt(4);
      if (!extensions.containsKey(id)) {
        extensions.put(id, new HashMap<String, String>());
      }
      // If the same key appears twice for one configuration, the last row read replaces the
      // earlier value.
      extensions.get(id).put(resultSet.getString(2), resultSet.getString(3));
    }

    return extensions;
  }

  /**
   * Get all configurations and add their corresponding extensions extracts from the res map.
   * 
   * @param configurations
   *          list of configuration to add the extension.
   * @param extensions
   *          Map of keys/values of extensions for all configurations.
   */
  private void setExtensionsToConfiguration(List<StorageSetConfiguration> configurations,
      Map<Integer, Map<String, String>> extensions) {
    for (StorageSetConfiguration cfg : configurations) {
      // A configuration with no extension rows keeps the extensions it was built with, which are
      // null here.
      if (extensions.containsKey(cfg.getId())) {
        cfg.setExtensions(extensions.get(cfg.getId()));
      }
    }
  }

  /**
   * Create a storage set configuration from a result set.
   * 
   * @param resultSet
   *          Result set from SQL request.
   * @return Storage set configuration.
   * @throws SQLException
   *           If an error occured in the creation.
   */
  private StorageSetConfiguration createConfigurationFromResultSet(ResultSet resultSet) throws SQLException {
    // Column order follows SQL_GET_CONFIGURATION_REQUEST: Id, CreationDate, SampleKind, DueDate,
    // MaximumSize, IsCacheEnabled, ToDelete.
    Integer idDB = resultSet.getInt(1);
    // CreationDate is stored as epoch milliseconds, as written by executeInsert.
    DateTime creationDate = new DateTime(resultSet.getLong(2));
    StorageItemType kind = StorageItemType.getEnum(resultSet.getInt(3));
    // getLong and getInt return 0 for SQL NULL, so a due date or maximum size that was stored as
    // null comes back as 0.
    Long dueDate = resultSet.getLong(4);
    Integer max = resultSet.getInt(5);
    boolean isCached = resultSet.getBoolean(6);
    boolean isToDelete = resultSet.getBoolean(7);

    // The configuration is created with null extensions. They are filled in later by
    // setExtensionsToConfiguration.
    StorageSetConfiguration cfg = new StorageSetConfiguration(idDB, kind, null);
    cfg.setCacheEnabled(isCached);
    cfg.setCreationDate(creationDate);
    cfg.setDueTime(dueDate);
    cfg.setMaximumSize(max);
    cfg.setIsToDelete(isToDelete);

    return cfg;
  }

  /**
   * Insert StorageSetConfiguration in the database.
   * 
   * @param connection
   *          SQL connection.
   * @param cfg
   *          StorageSetConfiguration object to insert in the database.
   * @throws StorageException
   *           If an error occured in the executeInsert request.
   */
  private void executeInsert(Connection connection, StorageSetConfiguration cfg) throws StorageException {
    // The creation date is set on the caller's object too, so the object that add returns carries
    // the same timestamp as the stored row.
    DateTime creation = DateTime.now();
    cfg.setCreationDate(creation);

    try (PreparedStatement preparedStatement = connection.prepareStatement(SQL_INSERT_CONFIGURATION_REQUEST)) {

      // The timestamp is stored as epoch milliseconds, for example 1000 for one second after the
      // epoch.
      preparedStatement.setLong(1, creation.getMillis());
      preparedStatement.setInt(2, cfg.getSampleKind().getIntValue());
      // setObject is used so that a null due time or maximum size is written as SQL NULL instead
      // of 0.
      preparedStatement.setObject(3, cfg.getDueTime() != null ? cfg.getDueTime() : null);
      preparedStatement.setObject(4, cfg.getMaximumSize());
      // ToDelete is not part of the insert, so a new row gets the column's database default.
      preparedStatement.setBoolean(5, cfg.isCacheEnabled());
      preparedStatement.execute();
    } catch (SQLException e) {
      String errorMsg = "The insert operation failed.";
      logger.error(errorMsg, e);
      throw new StorageException(errorMsg, e);
    }
  }

  /**
   * Insert extensions in the database.
   * 
   * @param connection
   *          Database connection.
   * @param configurationId
   *          Id of the configuration parent.
   * @param extensions
   *          Extensions to add in the database.
   * @throws StorageException
   *           If an error occured in the executeInsertExtensions request.
   */
  private void executeInsertExtensions(Connection connection, Integer configurationId, Map<String, String> extensions)
      throws StorageException {
    if ((extensions != null) && (!extensions.isEmpty())) {
      try (PreparedStatement preparedStatement = connection.prepareStatement(SQL_INSERT_CONFIGURATION_EXTENSION_REQUEST)) {
        // Each entry is executed one by one with the same prepared statement. A failure part way
        // through relies on the caller's rollback to discard the earlier rows.
        for (Entry<String, String> entry : extensions.entrySet()) {
          preparedStatement.setString(1, entry.getKey());
          preparedStatement.setString(2, entry.getValue());
          // setObject is used for the parent id, so a null id would be bound as SQL NULL.
          preparedStatement.setObject(3, configurationId);
          preparedStatement.execute();
        }

      } catch (SQLException e) {
        String errorMsg = "The insert extensions operation failed.";
        logger.error(errorMsg, e);
        throw new StorageException(errorMsg, e);
      }
    }
  }

  /**
   * Execute updates in the configuration table/family. Update only the configuration object, do not include
   * extensions.
   * 
   * @param connection
   *          Connection to the database.
   * @param cfg
   *          Configuration object to update.
   * @throws StorageException
   *           If an error occured while updating the configuration.
   */
  private void executeUpdate(Connection connection, StorageSetConfiguration cfg) throws StorageException {
    try (PreparedStatement statement = connection.prepareStatement(SQL_UPDATE_CONFIGURATION_REQUEST)) {

      // CreationDate and SampleKind are never updated. Only the due date, size, cache flag and
      // delete flag can change after the insert.
      statement.setObject(1, cfg.getDueTime());
      statement.setObject(2, cfg.getMaximumSize());
      statement.setBoolean(3, cfg.isCacheEnabled());
      statement.setBoolean(4, cfg.isToDelete());
      // setInt unboxes the id, so it must not be null. update checks this before calling.
      statement.setInt(5, cfg.getId());

      statement.execute();
    } catch (SQLException e) {
      String errorMsg = "Update statement failed.";
      logger.error(errorMsg, e);
      throw new StorageException(errorMsg, e);
    }
  }

  /**
   * Update extensions for the configuration having this id.
   * 
   * @param connection
   *          Connection to database.
   * @param configurationid
   *          Configuration ID to update the extension in database.
   * @param extensions
   *          Extensions to update.
   * @throws StorageException
   *           If an error occured while updating the extensions.
   */
  private void executeUpdateExtensions(Connection connection, Integer configurationid, Map<String, String> extensions)
      throws StorageException {
    if ((extensions != null) && (!extensions.isEmpty())) {

      try (PreparedStatement statement = connection
          .prepareStatement(SQL_UPDATE_CONFIGURATION_EXTENSION_REQUEST_BY_STORAGESET_ID_REQUEST)) {
        for (Entry<String, String> entry : extensions.entrySet()) {
          // The parameter order follows the SQL text: the value, then StorageSet_ID, then
          // FieldKey.
          statement.setString(1, entry.getValue());
          statement.setInt(2, configurationid);
          statement.setString(3, entry.getKey());

          // An update that matches no row is not reported, so unknown keys are ignored without an
          // error.
          statement.execute();
        }
      } catch (SQLException e) {
        String errorMsg = "Update extensions statement failed.";
        logger.error(errorMsg, e);
        throw new StorageException(errorMsg, e);
      }
    }
  }

}
