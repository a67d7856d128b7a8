package com.hg.osgi.fwk.database.storage.sql.utils;

import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.sql.SqlDataSource;
import com.hg.osgi.fwk.database.storage.sql.resultset.ResultSetReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various utility methods for easier handling with sql database.
 */
public class SqlDBUtils
{
  static Logger LOGGER = LoggerFactory.getLogger(SqlDBUtils.class);

  /****** Basic SQL fields ******/
  /** The request clause "where field is..." (the field is the class id). */
  public static final String  SQL_WHERE_ID_CLAUSE                      = " WHERE Id = ?";
  /** The "and" operator clause in a request. */
  public static final String  SQL_AND_OPERATOR                         = " AND ";
  /** The marker for the name of the table. */
  public static final String  TABLE_NAME                               = "TABLE_NAME";
  /** The marker for the field marker. */
  public static final String  FIELD_NAME                               = "FIELD_NAME";
  /** The request clause "where..." */
  public static final String  SQL_WHERE_CLAUSE                         = " WHERE ";
  /** The request clause "field in..." */
  public static final String  SQL_IN_CLAUSE                            = FIELD_NAME + " IN ";

  /** DELETE SQL request clause. */
  public static final String  SQL_DELETE_REQUEST                       = "DELETE FROM " + TABLE_NAME;
  /** DELETE SQL request clause for field IN. */
  public static final String  SQL_DELETE_WHERE_IN_REQUEST              = SQL_DELETE_REQUEST + SQL_WHERE_CLAUSE
                                                                           + SQL_IN_CLAUSE;



  /** Get last id request. */
  private static final String SQL_GET_LAST_ID_REQUEST                  = "SELECT last_insert_rowid()";

  /** Can not instantiate. */
  private SqlDBUtils()
  {

  }

  /**
   * Get the id of last created element.
   * @param sqlConnection
   *          the connection to get the last generated id.
   * @return the id of last created element
   * @throws StorageException
   *           if an error occurred while retrieving the last generated id.
   */
  public static int getLastGeneratedId(Connection sqlConnection) throws StorageException
  {
    Statement rowIdStatement = null;
    // -1 marks "no id read". If the query returns no row, or returns -1 itself, the method throws
    // below instead of returning it.
    int lastId = -1;
    try
    {
      // last_insert_rowid() reports the last row inserted on this same connection, so the caller
      // must pass the connection that ran the INSERT.
      rowIdStatement = sqlConnection.createStatement();
      try (ResultSet generatedKey = rowIdStatement.executeQuery(SQL_GET_LAST_ID_REQUEST))
      {
        if (generatedKey.next())
        {
          lastId = generatedKey.getInt(1);
        }
      }
    }
    catch (SQLException e)
    {
      LOGGER.error("An error occured while trying to get the last generated id.", e);
      throw new StorageException("An error occured while trying to get the last generated id.", e);
    }
    finally
    {
      // The statement is closed on both the success and the failure path. If closing fails, its
      // StorageException is the one that propagates, replacing an exception already thrown by the
      // try block.
      closeStatement(rowIdStatement);
    }
    if (lastId == -1)
    {
      throw new StorageException("Impossible to get the last generated id.");
    }
    return lastId;
  }

  /**
   * Close the resultset, the statement and the connection sequentially.
   * @param resultSet
   *          a resultset or null
   * @param statement
   *          a statement or null
   * @param connection
   *          a connection or null
   * @throws StorageException
   *           if an error occurred while closing the resultSet / Statement or the
   *           connection.
   */
  public static void closeResultSetStatementAndConnection(ResultSet resultSet, Statement statement,
      Connection connection) throws StorageException
  {
    // Resources are closed from innermost to outermost. If closing one throws, the ones after it
    // are not closed by this call.
    closeResultSet(resultSet);
    closeStatementAndConnection(statement, connection);
  }

  /**
   * Close the statement and the connection sequentially.
   * @param statement
   *          a statement or null
   * @param connection
   *          a connection or null
   * @throws StorageException
   *          if an error occurred while closing the Statement or the connection.
   */
  public static void closeStatementAndConnection(Statement statement, Connection connection) throws StorageException
  {
    // If closing the statement throws, the connection is left open.
    closeStatement(statement);
    closeConnection(connection);
  }

  /**
   * Close the connection.
   * 
   * @param connection
   *          a connection or null
   * @throws StorageException
   *           if an error occurred while closing the connection.
   */
  public static void closeConnection(Connection connection) throws StorageException
  {
    // A null connection is a no-op, so callers can pass whatever they hold in a finally block.
    if (connection != null)
    {
      try
      {
        connection.close();
      }
      catch (SQLException e)
      {
        LOGGER.error("Failed to close the connection.", e);
        throw new StorageException("Failed to close the connection.", e);
      }
    }
  }

  /**
   * Close the statement.
   * @param statement
   *          a statement or null
   * @throws StorageException
   *           if an error occurred while closing the Statement.
   */
  public static void closeStatement(Statement statement) throws StorageException
  {
    // A null statement is ignored, which covers failures that happened before the statement was
    // created.
    if (statement != null)
    {
      try
      {
        statement.close();
      }
      catch (SQLException e)
      {
        LOGGER.error("Failed to close the statement.", e);
        throw new StorageException("Failed to close the statement.", e);
      }
    }
  }

  /**
   * Close the resultSet.
   * @param resultSet
   *          a resultSet to close, or null
   * @throws StorageException
   *           if an error occurred while closing the resultSet.
   */
  public static void closeResultSet(ResultSet resultSet) throws StorageException
  {
    // A null result set is ignored.
    if (resultSet != null)
    {
      try
      {
        resultSet.close();
      }
      catch (SQLException e)
      {
        LOGGER.error("Failed to close the resultSet.", e);
        throw new StorageException("Failed to close the resultSet.", e);
      }
    }
  }

  /**
   * Commit the changes of the connection.
   * @param connection
   *          a connection or null
   * @throws StorageException
   *           if an error occurred while committing the changes to the connection.
   */
  public static void commit(Connection connection) throws StorageException
  {
    // Null is accepted and nothing is committed. On a connection in auto-commit mode, the JDBC
    // commit call itself fails and is rethrown as StorageException.
    if (connection != null)
    {
      try
      {
        connection.commit();
      }
      catch (SQLException e)
      {
        LOGGER.error("Failed to commit the changes.", e);
        throw new StorageException("Failed to commit the changes.", e);
      }
    }
  }

  /**
   * Rollback the changes of the connection.
   * @param connection
   *          a connection or null
   * @throws StorageException
   *           if an error occurred while rollbacking the changes on the
   *           connection.
   */
  public static void rollback(Connection connection) throws StorageException
  {
    // Null is accepted and nothing is rolled back.
    if (connection != null)
    {
      try
      {
        connection.rollback();
      }
      catch (SQLException e)
      {
        LOGGER.error("Failed to rollback the changes.", e);
        throw new StorageException("Failed to rollback the changes.", e);
      }
    }
  }

  /**
   * Set the auto-commit flag to false.
   * @param connection
   *          a connection or null
   * @throws StorageException
   *           id an error occurred while changing the auto commit flag to false of
   *           the connection.
   */
  public static void setConnectionNonAutoCommit(Connection connection) throws StorageException
  {
    if (connection != null)
    {
      try
      {
        // Commit and rollback only group several statements once auto-commit is off. This must run
        // before the first statement of the transaction.
        connection.setAutoCommit(false);
      }
      catch (SQLException e)
      {
        LOGGER.error("Failed to change the auto-commit flag.", e);
        throw new StorageException("Failed to change the auto-commit flag.", e);
      }
    }
  }

  /**
   * Execute a sql compatible request. The connection will be default acquired from
   * the datasource.
   * @param <T>
   *          the result type
   * @param sqlDataSource
   *          a data source
   * @param baseRequest
   *          the request to execute
   * @param parameters
   *          the parameter of the request
   * @param resultSetReader
   *          a result reader
   * @return a reader result
   * @throws StorageException
   *           if an error occurred while reading the result of the request, or if
   *           the request can not be executed
   */
  public static <T> T executeBasicSqlRequest(SqlDataSource sqlDataSource, String baseRequest, List<Object> parameters,
                                             ResultSetReader<T> resultSetReader)
      throws StorageException
  {
    T result = null;
    // A null data source makes the method return null without executing anything or raising an
    // error.
    if (sqlDataSource != null)
    {
      Connection sqlConnection = sqlDataSource.getConnection();
      if (sqlConnection == null)
      {
        LOGGER.error("No connection available.");
        throw new StorageException("No connection available.");
      }
      // Passing true makes this call own the connection it just acquired, so it is closed once the
      // request finishes or fails.
      result = executeBasicSqlRequest(sqlConnection, baseRequest, parameters, resultSetReader, true);
    }
    return result;
  }
  
  /**
   * Execute a sql compatible request. The connection will be acquired from the
   * transaction manager so it is left open.
   * @param <T>
   *          the result type
   * @param sqlConnection
   *          a connection to the db
   * @param baseRequest
   *          the request to execute
   * @param parameters
   *          the parameter of the request
   * @param resultSetReader
   *          a result reader
   * @return a reader result
   * @throws StorageException
   *           if an error occurred while reading the result of the request, or if
   *           the request can not be executed
   */
  public static <T> T executeBasicSqlRequestIntoTransaction(Connection sqlConnection, String baseRequest, List<Object> parameters,
                          ResultSetReader<T> resultSetReader)
      throws StorageException
  {
    return executeBasicSqlRequest(sqlConnection, baseRequest, parameters, resultSetReader, false);
  }

  /**
   * Execute a sql compatible request with a provided connection.
   * @param <T>
   *          the result type
   * @param sqlConnection
   *          the connection to use to execute the request
   * @param baseRequest
   *          the request to execute
   * @param parameters
   *          the parameter of the request
   * @param resultSetReader
   *          a result reader
   * @param closeConnection a flag to close connection and statement afterwards, true if using not transactio connection
   * @return a reader result
   * @throws StorageException
   *           if an error occurred while reading the result of the request, or if
   *           the request can not be executed
   */
  private static <T> T executeBasicSqlRequest(Connection sqlConnection, String baseRequest, List<Object> parameters,
                                              ResultSetReader<T> resultSetReader, boolean closeConnection)
      throws StorageException
  {
    T result = null;
    // A null connection is skipped silently and yields null. No statement is prepared.
    if (sqlConnection != null)
    {
      PreparedStatement statement = null;
      try
      {
        statement = buildStatementOnRequestAndArguments(sqlConnection, baseRequest, parameters);
        // execute() returns true only when the first result is a ResultSet. For INSERT, UPDATE or
        // DELETE no reader is called and null is returned.
        if (statement.execute())
        {
          if (resultSetReader != null)
          {
            // The reader also receives the connection, so it can run further queries within the
            // same connection or transaction.
            result = resultSetReader.read(sqlConnection, statement.getResultSet());
          }
        }
      }
      catch (SQLException se)
      {
        LOGGER.error("An error occured while trying to execute query: {}", baseRequest);
        // The SQLException is kept as the cause, while the log line above records only the request
        // text.
        throw new StorageException("An error occured while trying to execute query: " + baseRequest, se);
      }
      finally
      {
        // When the flag is false, neither the statement nor the connection is closed here. They
        // stay open for the transaction owner to close after commit or rollback.
        if (closeConnection)
        {
          closeStatementAndConnection(statement, sqlConnection);
        }
      }
    }
    return result;
  }

  /**
   * Create a prepared statement on the base of the base request and initialize it
   * with the list of parameters.
   * @param sqlConnection
   *          the connection to use
   * @param baseRequest
   *          the request to execute
   * @param parameters
   *          some parameter (index form 1 to n) to initialize the prepared
   *          statement
   * @return a prepared statement corresponding to the request
   * @throws StorageException
   *           if an error occurred while trying to initialize the statement
   */
  private static PreparedStatement buildStatementOnRequestAndArguments(Connection sqlConnection, String baseRequest,
                                                                      List<Object> parameters)
      throws StorageException
  {
    PreparedStatement statement = getPreparedStatement(sqlConnection, baseRequest);
    // With null parameters, any "?" placeholders in the request stay unbound, and the driver
    // reports that when the statement executes.
    if (parameters != null)
    {
      setParametersToStatement(statement, parameters);
    }
    return statement;
  }

  /**
   * Set some parameters to a statement.
   * @param statement
   *          a non null statement
   * @param parameters
   *          the non null parameters. Can be empty to not set parameters.
   * @throws StorageException
   *           if an error occurred while setting the parameters
   */
  private static void setParametersToStatement(PreparedStatement statement, List<Object> parameters)
      throws StorageException
  {
    try
    {
      // JDBC parameter indexes start at 1, so the counter is incremented before each setObject.
      // The list order must match the order of the placeholders in the request.
      int i = 0;
      for (Object parameter : parameters)
      {
        i++;
        statement.setObject(i, parameter);
      }
    }
    catch (SQLException e)
    {
      LOGGER.error("An error occured while trying to initialize the statement fields", e);
      throw new StorageException("An error occured while trying to initialize the statement fields", e);
    }
  }

  /**
   * Get a prepare statement for the base request.
   * @param sqlConnection
   *          a non null connection
   * @param baseRequest
   *          a base request
   * @return a prepared statement linked with the specified request
   * @throws StorageException
   *           if an error occured while trying to initialize the prepared statement
   */
  public static PreparedStatement getPreparedStatement(Connection sqlConnection, String baseRequest)
      throws StorageException
  {
    // If sqlConnection is null so if the method parameter is incorrect we can not
    // throw error
    // Since we do not want to to check in each public method it will be more
    // efficient to have access exception (NullPointer)
    PreparedStatement statement = null;
    // The request text is logged only at debug level. The error paths below log it again when
    // execution fails.
    LOGGER.debug("Get PreparedStatement for base request: {}.", baseRequest);
    try
    {
      // A null connection leads to a NullPointerException here rather than a StorageException.
      statement = sqlConnection.prepareStatement(baseRequest);
    }
    catch (SQLException e)
    {
      LOGGER.error("An error occured while trying to create the prepare statement.", e);
      throw new StorageException("An error occured while trying to create the prepare statement.", e);
    }
    return statement;
  }

  /**
   * Build a IN base request for the delete statement
   * @param tableName the table name 
   * @param fieldName the field name
   * @param ids the list of ids to remove
   * @return the request string
   */
  public static String buildDeleteRequestClauseIn(String tableName, String fieldName, List<Integer> ids)
  {
    String result = "";
    // The table marker is replaced before the field marker, turning the template "DELETE FROM
    // TABLE_NAME WHERE FIELD_NAME IN " into a concrete request. For table "Users", field "Id" and
    // ids [3, 7], the result is "DELETE FROM Users WHERE Id IN (3, 7)". An empty list yields "...
    // IN ()". The names and ids are written into the text directly, not bound as parameters.
    result = (SqlDBUtils.SQL_DELETE_WHERE_IN_REQUEST.replace(SqlDBUtils.TABLE_NAME, tableName));
    result = result.replace(SqlDBUtils.FIELD_NAME, fieldName);
    String inclause = "(";
    // The separator is appended after every id except the last, so [5] gives "(5)" and [1, 2, 3]
    // gives "(1, 2, 3)".
    for(int i = 0; i < ids.size(); i++)
    {
      inclause+=ids.get(i).toString();
      if(i < ids.size() - 1)
      {
        inclause+=", ";
      }
    }
    inclause+=")";
    return result+=inclause;
  }
}
