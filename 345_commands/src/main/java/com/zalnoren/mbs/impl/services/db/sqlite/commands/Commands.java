/*
 * Provides a console command group named "sqlite" that holds at most one JDBC connection to a
 * SQLite database and lets a user create, remove, open, close, attach, detach, list and query
 * databases. Every user-given file name passes through checkLocation, which accepts only names
 * whose parent directory is the storage location. That location is the sqlite.storage.location
 * property or, if it is unset, the bundle's data area. open builds the connection through the
 * injected DataSourceFactory inside a privileged call and records it with openDbName. Later
 * commands call isConnected before touching the connection, and both remove and a new open close
 * the previous connection first.
 */
package com.zalnoren.mbs.impl.services.db.sqlite.commands;

import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.osgi.framework.BundleContext;
import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("synthetic-access")
final class Commands extends AnnotatedCommands {
  private static final String EMPTY_STRING = ""; //$NON-NLS-1$
  private static final String DATABASE_NOT_OPEN = "SQLite database not open."; //$NON-NLS-1$  
  private static final String WRONG_SWITCH_OR_FILENAME = "Exactly one of these arguments must be provided: -m switch or existing file database."; //$NON-NLS-1$
  private static final String PRAGMA_DATABASE_LIST = "PRAGMA database_list"; //$NON-NLS-1$
  private static final String SQLITE_STORAGE_LOCATION = "sqlite.storage.location"; //$NON-NLS-1$
  /**
   * Joined directly to the checked location or the in-memory marker in open to form the JDBC URL.
   */
  private static final String JDBC_SQLITE_PREFIX = "jdbc:sqlite:/"; //$NON-NLS-1$
  private static final String COMMANDS_NAME = "sqlite"; //$NON-NLS-1$
  private static final String COMMANDS_HELP = "Holds SQLite commands."; //$NON-NLS-1$
  private static final String IN_MEMORY = ":memory:"; //$NON-NLS-1$  

  /**
   * The single shared connection. It is null until open first succeeds, and after close or remove
   * it stays set but closed, so isConnected tests both null and isClosed.
   */
  private Connection connection;
  /**
   * The location last handed to open, printed by details. It is assigned after the connection
   * attempt whether or not that attempt produced a connection, and only closeSqliteDatabase clears
   * it.
   */
  private String openDbName = null;
  private final DataSourceFactory dataSourceFactory;
  private final SecurityUtil securityUtil;
  private final BundleContext bc;

  private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

  /**
   * SecurityUtil is created inside a privileged dispatch. This dispatcher ignores the integer and
   * object arguments passed to doPrivileged.
   */
  Commands(BundleContext bc, DataSourceFactory dataSourceFactory) throws Exception {
    super(bc, COMMANDS_NAME, COMMANDS_HELP);
    this.bc = bc;
    this.dataSourceFactory = dataSourceFactory;
    this.securityUtil = (SecurityUtil)PrivilegedRunner.doPrivileged(null, new PrivilegedDispatcher() {
      @Override
      public Object dispatchPrivileged(int process, Object args0, Object args1, Object args2, Object args3) {
        return new SecurityUtil(false);
      }
    }, 0, null);
  }

  @Command(description = "Creates database file.")
  public void create(@Argument(description = "Name of the database file that will be created.", required = true) String dbName) {
    // A null result means the name is empty or does not resolve to a file directly inside the
    // storage location.
    String checkedLocation = checkLocation(dbName);
    if (null == checkedLocation) {
      println("Can not create database file at this location: '%s'", dbName); //$NON-NLS-1$
      return;
    }

    File dbFile = new File(checkedLocation);
    if (dbFile.exists()) {
      println("Database file already exists: '%s'", dbName); //$NON-NLS-1$
      return;
    }

    // Only an empty file is created and no connection is opened. Both a false result from
    // createNewFile and an IOException are reported as text rather than thrown.
    try {
      if (dbFile.createNewFile()) {
        println("Database file created: '%s'", dbName); //$NON-NLS-1$
      } else {
        println("Could not create database file: '%s'", dbName); //$NON-NLS-1$
      }
    } catch (IOException e) {
      println("Could not create database file: '%s'", dbName); //$NON-NLS-1$
    }
  }

  @Command(description = "Removes database file.", aliases = "rm")
  public void remove(@Argument(description = "Name of the database file that will be removed.", required = true) String dbName) {
    String checkedLocation = checkLocation(dbName);
    if (null == checkedLocation) {
      println("Can not remove database file from this location: '%s'", dbName); //$NON-NLS-1$
      return;
    }

    // Any open connection is closed before deletion, even when it points at a different file than
    // the one being removed.
    if (isConnected())
      connectionClose();

    File dbFile = new File(checkedLocation);
    if (!dbFile.exists()) {
      println("Database file does not exist: '%s'", dbName); //$NON-NLS-1$
      return;
    }

    if (dbFile.delete()) {
      println("Database file removed: '%s'", dbName); //$NON-NLS-1$
    } else {
      println("Could not remove database file: '%s'", dbName); //$NON-NLS-1$
    }
  }

  @Command(description = "Opens SQLite database.", aliases = "o")
  public void open(@Option(name = "m", description = "Open in-(m)emory database.", def = "false") boolean isInMemory,
      @Argument(description = "Open file database.", required = false) String dbName) {
    // Exactly one source is allowed: the -m flag without a name, or a name without the flag.
    // Giving both or neither makes the two sides equal, so the call is rejected.
    if (isInMemory == (null != dbName)) {
      println(WRONG_SWITCH_OR_FILENAME);
      return;
    }

    String checkedLocation;
    if (isInMemory) {
      checkedLocation = IN_MEMORY;
    } else {
      checkedLocation = checkLocation(dbName);
      if (null == checkedLocation) {
        println("Can not open file database for location: '%s'", dbName); //$NON-NLS-1$
        return;
      }

      // Only existing files can be opened, so a new database must be made with create first.
      if (!new File(checkedLocation).exists()) {
        println("Database file does not exist: '%s'", checkedLocation); //$NON-NLS-1$
        return;
      }
    }

    final Properties dataProps = new Properties();
    // The previous connection is closed before the new one is requested. A failed open therefore
    // leaves no usable connection behind.
    if (isConnected()) {
      connectionClose();
    }
    dataProps.put(DataSourceFactory.JDBC_URL, JDBC_SQLITE_PREFIX + checkedLocation);
    try {
      // If the data source or connection call throws, connection keeps its previous value (closed
      // or null), and the status line below then prints "not opened".
      this.connection = (Connection)this.securityUtil.doPrivileged(new PrivilegedDispatcher() {
        @Override
        public Object dispatchPrivileged(int process, Object args0, Object args1, Object args2, Object args3) throws SQLException {
          DataSource dataSource = Commands.this.dataSourceFactory.createDataSource(dataProps);
          return dataSource.getConnection();
        }
      }, 0, null);
    } catch (Exception e) {
    }

    if (isInMemory)
      println("In-memory database opened."); //$NON-NLS-1$
    else
      println("File database %sopened: '%s'", isConnected() ? EMPTY_STRING : "not ", checkedLocation); //$NON-NLS-1$ //$NON-NLS-2$

    this.openDbName = checkedLocation;
  }

  @Command(name = "close", description = "Closes SQLite database.", aliases = "c")
  public void closeSqliteDatabase() {
    if (!isConnected()) {
      println(DATABASE_NOT_OPEN);
      return;
    }

    connectionClose();
    // remove closes the connection but leaves openDbName set; only this command clears it.
    openDbName = null;
  }

  @Command(description = "Prints information about current database connection.", aliases = "d")
  public void details() {
    println("Connection %s", isConnected() ? "opened to: '" + openDbName + "'" : "not opened."); //$NON-NLS-1$ //$NON-NLS-2$
    println("Current database location: '%s'", getDbFileLocation()); //$NON-NLS-1$
  }

  @Command(description = "Lists database entities. \nBy default: databases.", aliases = "ls")
  public void list(@Option(name = "d", description = "Lists open and attached SQLite (d)atabases.", def = "false") boolean listDataBases,
      @Option(name = "t", description = "Lists (t)ables of open and attached SQLite database.", def = "false") boolean listTables,
      @Option(name = "f", description = "Lists SQLite database (f)iles at current location.", def = "false") boolean listFiles) {
    // With no flags, databases are listed. -d and -t need an open connection, while -f only reads
    // the directory and works without one. For example, "list -t -f" while disconnected prints the
    // not-open message and then the file list.
    if (isConnected()) {
      if (listDataBases || (!listTables && !listFiles)) {
        listDatabases();
      }
      if (listTables) {
        listTables();
      }
    } else if (listDataBases || (!listTables && !listFiles)) {
      println(DATABASE_NOT_OPEN);
    } else if (listTables) {
      println(DATABASE_NOT_OPEN);
    }
    if (listFiles) {
      listFiles();
    }
  }

  @Command(description = "Executes the SQL query, given as parameter.", aliases = "q")
  public void query(@Argument(description = "The SQL query string.", required = true) String queryString) {
    if (!isConnected()) {
      println(DATABASE_NOT_OPEN);
      return;
    }

    Statement statement = null;
    try {
      statement = this.connection.createStatement();
      ResultSet resultSet = null;
      try {
        // Header and rows are printed from the same result set. The inner finally closes it before
        // the outer finally closes the statement.
        resultSet = statement.executeQuery(queryString);
        dumpResultSetHeader(resultSet);
        dumpResultSet(resultSet);
      } finally {
        finallyClose(resultSet);
      }
    } catch (SQLException e) {
      printAndLog("Error while executing SQL query", e); //$NON-NLS-1$
    } finally {
      finallyClose(statement);
    }
  }

  @Command(description = "Attaches SQLite database to open connection.\nExamples:\nattach -m myAlias"
      + " - for in-memory database\nattach myDbFileName myAlias - for file database", aliases = "att")
  public void attach(
      @Option(name = "m", description = "Attach in-(m)emory database.", def = "<nil>") String inMemoryAlias,
      @Argument(description = "Attach file database.", required = false) String dbFileName,
      @Argument(description = "Alias of the database to attach.", required = false) String dbFileAlias) {
    String alias = null;
    if (inMemoryAlias != null) {
      // The -m form takes its alias from the option value and rejects any positional file name or
      // alias. The file form below requires both positionals.
      if (hasDBName(dbFileName) || null != dbFileAlias || inMemoryAlias.isEmpty()) {
        println(WRONG_SWITCH_OR_FILENAME);
        return;
      }
      alias = inMemoryAlias;
    } else {
      if (!hasDBName(dbFileName) || null == dbFileAlias) {
        println(WRONG_SWITCH_OR_FILENAME);
        return;
      }
      alias = dbFileAlias;
    }

    // Arguments are validated before the connection check, so a wrong argument set is reported
    // even when no database is open.
    if (!isConnected()) {
      println(DATABASE_NOT_OPEN);
      return;
    }

    PreparedStatement statement = null;
    try {
      if (getDbAliases().contains(alias)) {
        println("Alias already exists: '%s'", alias); //$NON-NLS-1$
        return;
      }

      // The attach source and the alias are both bound as parameters rather than concatenated into
      // the SQL.
      statement = this.connection.prepareStatement("ATTACH ? AS ?"); //$NON-NLS-1$
      if (inMemoryAlias != null) {
        statement.setString(1, IN_MEMORY);
      } else {
        // The file name resolves through the same storage-directory rule that open uses.
        String checkedLocation = checkLocation(dbFileName);
        statement.setString(1, checkedLocation);
      }
      statement.setString(2, alias);
      // execute() returns true only when the statement yields a result set, so success is reported
      // when no exception is thrown.
      statement.execute();
      println("'%s' attached.", alias); //$NON-NLS-1$
    } catch (SQLException e) {
      printAndLog("Attach failed", e); //$NON-NLS-1$
    } finally {
      finallyClose(statement);
    }
  }

  @Command(description = "Detaches SQLite database from open connection.", aliases = "det")
  public void detach(@Argument(description = "Alias of the database to detach.", required = true) String alias) {
    if (!isConnected()) {
      println(DATABASE_NOT_OPEN);
      return;
    }

    PreparedStatement statement = null;
    try {
      // Only names present in the database list can be detached, and a missing one is reported
      // before any statement is prepared.
      if (!getDbAliases().contains(alias)) {
        println("Alias does not exist: '%s'", alias); //$NON-NLS-1$
        return;
      }

      statement = this.connection.prepareStatement("DETACH ?"); //$NON-NLS-1$
      statement.setString(1, alias);
      statement.execute();
      println("'%s' detached.", alias); //$NON-NLS-1$
    } catch (SQLException e) {
      printAndLog("Detach failed", e); //$NON-NLS-1$
    } finally {
      finallyClose(statement);
    }
  }

  /*
   * Private
   */
  private void dumpResultSetHeader(ResultSet resultSet) throws SQLException {
    // JDBC columns are numbered from 1, so i runs from 1 to columnCount. A separator follows every
    // label except the last, so three columns print as "a, b, c".
    ResultSetMetaData rsmd = resultSet.getMetaData();
    int columnCount = rsmd.getColumnCount();
    for (int i = 1; i <= columnCount; i++) {
      print(rsmd.getColumnLabel(i));
      if (i < columnCount)
        print(", "); //$NON-NLS-1$
    }
    println(EMPTY_STRING);
  }

  /**
   * Prints every remaining row in the same comma-separated form. The rows are consumed by next, so
   * a result set can be dumped only once.
   */
  private void dumpResultSet(ResultSet resultSet) throws SQLException {
    ResultSetMetaData rsmd = resultSet.getMetaData();
    int columnCount = rsmd.getColumnCount();
    while (resultSet.next()) {
      for (int i = 1; i <= columnCount; i++) {
        print("%s", resultSet.getObject(i)); //$NON-NLS-1$
        if (i < columnCount)
          print(", "); //$NON-NLS-1$
      }
      println(EMPTY_STRING);
    }
  }

  /**
   * Returns the full path when the name's parent directory textually equals the storage location,
   * else null. With location "/store", "/store/a.db" is kept as given and "a.db" becomes "/store"
   * + separator + "a.db". "sub/a.db" and "../a.db" have a different parent string and are
   * rejected.
   */
  private String checkLocation(String dbName) {
    if (dbName.isEmpty())
      return null;
    if (dbName.charAt(0) == '/') {
      return new File(dbName).getParent().equals(getDbFileLocation()) ? dbName : null;
    } else {
      return new File(getDbFileLocation() + File.separator + dbName).getParent().equals(getDbFileLocation())
          ? getDbFileLocation() + File.separator + dbName
          : null;
    }
  }

  private List<String> getDbAliases() throws SQLException {
    List<String> result = new ArrayList<String>();
    Statement statement = null;
    try {
      statement = this.connection.createStatement();
      ResultSet resultSet = null;
      try {
        resultSet = statement.executeQuery(PRAGMA_DATABASE_LIST);
        while (resultSet.next()) {
          result.add((String)resultSet.getObject(2));
        }
      } finally {
        finallyClose(resultSet);
      }
    } finally {
      finallyClose(statement);
    }
    return result;
  }

  /**
   * The property is read on every call, so a changed value applies to the next command. The
   * fallback is the path that the bundle context gives for an empty data file name.
   */
  private String getDbFileLocation() {
    return this.securityUtil.getProperty(SQLITE_STORAGE_LOCATION, this.bc.getDataFile(EMPTY_STRING).getPath());
  }

  private void listDatabases() {
    println("List of open and attached databases"); //$NON-NLS-1$

    Statement statement = null;
    try {
      statement = this.connection.createStatement();
      ResultSet resultSet = null;
      try {
        resultSet = statement.executeQuery(PRAGMA_DATABASE_LIST);
        dumpResultSetHeader(resultSet);
        dashLine();
        dumpResultSet(resultSet);
        dashLine();
      } finally {
        finallyClose(resultSet);
      }
    } catch (SQLException e) {
      printAndLog("Could not list databases", e); //$NON-NLS-1$
    } finally {
      finallyClose(statement);
    }
  }

  /**
   * One statement is reused for each database name. The name is placed into the query text between
   * backquotes because a schema name is an identifier, not a value that can be bound.
   */
  private void listTables() {
    Statement statement = null;
    try {
      statement = this.connection.createStatement();
      // Each backquoted %s is filled with one alias from getDbAliases.
      String query = "SELECT `name` FROM `%s`.`sqlite_master` WHERE type='table'"; //$NON-NLS-1$
      for (String dbn : getDbAliases()) {
        println("Tables for database: '%s'", dbn); //$NON-NLS-1$
        dashLine();
        ResultSet resultSet = null;
        try {
          resultSet = statement.executeQuery(String.format(query, dbn));
          dumpResultSet(resultSet);
        } finally {
          finallyClose(resultSet);
        }
        dashLine();
      }
    } catch (SQLException e) {
      printAndLog("Could not list tables", e); //$NON-NLS-1$
    } finally {
      finallyClose(statement);
    }

  }

  private void listFiles() {
    println("Files for location: '%s'", getDbFileLocation()); //$NON-NLS-1$
    this.dashLine();
    // File.list returns null when the path is not a readable directory, and then nothing is
    // printed between the dash lines.
    String[] list = new File(getDbFileLocation()).list();
    if (null != list) {
      for (String file : list) {
        println(file);
      }
    }
    this.dashLine();
  }

  /*
   * Utils
   */
  private static void finallyClose(ResultSet resultSet) {
    if (null != resultSet) {
      try {
        resultSet.close();
      } catch (SQLException e) {
      }
    }
  }

  private static void finallyClose(Statement statement) {
    if (null != statement) {
      try {
        statement.close();
      } catch (SQLException e) {
      }
    }
  }

  /**
   * A failure while checking isClosed is printed and treated as not connected.
   */
  private boolean isConnected() {
    try {
      return null != this.connection && !this.connection.isClosed();
    } catch (SQLException e) {
      printAndLog("Unable to check the connection status: ", e); //$NON-NLS-1$
    }
    return false;
  }

  private boolean hasDBName(String name) {
    return name != null && !name.isEmpty();
  }

  /**
   * Callers check isConnected first, since connection may still be null.
   */
  private void connectionClose() {
    try {
      this.connection.close();
      println("Connection closed."); //$NON-NLS-1$
    } catch (SQLException e) {
      printAndLog("Unable to close the connection", e); //$NON-NLS-1$
    }
  }

  /**
   * The console gets only the message and the exception text, while the full stack trace goes to
   * the debug log.
   */
  private void printAndLog(String msg, Throwable t) {
    String fmtMsg = msg + ": " + t.getMessage(); //$NON-NLS-1$
    println(fmtMsg);
    LOGGER.debug(msg, t);
  }
}
