package com.hg.osgi.fwk.database.storage.sql;

import java.security.InvalidParameterException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL datasource to enable all the storage service bundles to reuse the same dataBase connnexions
 *
 *
 */
public class SqlDataSource {
  
  Logger logger = LoggerFactory.getLogger(this.getClass());

  private static boolean AUTO_COMMIT = true;
  private static int MAX_WAIT = -1;
  /**
   * Pool of 8 connections, and -1 makes a caller wait without limit for a free one.
   */
  private static int CONNECTION_POOL_SIZE = 8;
  private static String DRIVER_NAME = "SQLite.JDBCDriver";
  /**
   * The path is appended after "jdbc:sqlite:/", so a path "data/db.sqlite" gives
   * "jdbc:sqlite:/data/db.sqlite".
   */
  private static String DB_URL = "jdbc:sqlite:/%s";
    
  private BasicDataSource dataSource;
  private String dbPath;
  private String login;
  private String password;
  private int connectionPoolSize;
  private int maxWait;
  private boolean autoCommit;
  
  /**
   * Database path must not be null or empty.
   * Using SQLite to generate the file by the driver if needed
   * @param path - must be a readable accessible by the plugin path
   */
  public SqlDataSource(String path){
    this(path, null, null);   
  }
  
  /**
   * Database path must not be null or empty
   * Using SQLite to generate the file by the driver if needed
   * @param path - must be a readable accessible by the plugin path
   * @param login - optional
   * @param password - optional
   */
  public SqlDataSource(String path, String login, String password){
    this(path, login, password, CONNECTION_POOL_SIZE, MAX_WAIT, AUTO_COMMIT);
  }
  
  /**
   * Database path must not be null or empty
   * Using SQLite to generate the file by the driver if needed 
   * @param path - must be a readable accessible by the plugin path
   * @param login - optional
   * @param password - optional
   * @param connectionPoolSize - number of connections allocated
   * @param maxWait - the maximum number of milliseconds to wait for a connection to become available, -1 to wait indefinitely
   * @param autoCommit - if database operations are automatically committed after each statement
   */
  public SqlDataSource(String path, String login, String password, int connectionPoolSize, int maxWait, boolean autoCommit){
    this.dbPath = path;
    this.login = login;
    this.password = password;
    this.connectionPoolSize = connectionPoolSize;
    this.maxWait = maxWait;
    this.autoCommit = autoCommit;
  }
  
  public BasicDataSource getDataSource(){
    return this.dataSource;
  }
  
  public String getDbPath() {
    return dbPath;
  }

  public void setDbPath(String dbPath) {
    this.dbPath = dbPath;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public int getConnectionPoolSize() {
    return connectionPoolSize;
  }

  public void setConnectionPoolSize(int connectionPoolSize) {
    this.connectionPoolSize = connectionPoolSize;
  }

  public int getMaxWait() {
    return maxWait;
  }

  public void setMaxWait(int maxWait) {
    this.maxWait = maxWait;
  }

  public boolean isAutoCommit() {
    return autoCommit;
  }

  public void setAutoCommit(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }

  /**
   * Can be called again: an existing pool is closed before the new one is built, so changed
   * setters take effect only through another call.
   */
  public void intialize(){
    logger.debug("SqlDataSource: initialize the datasource: path: {0}, login: {1}, password: {2}, poolsize: {3}, delay: {4}, autocommit: {5}.", dbPath, login, "****", connectionPoolSize, maxWait, autoCommit);
    if((this.dbPath == null) || (this.dbPath.isEmpty())){
      throw new InvalidParameterException("The path to the database file can not be null or empty.");
    }
    
    if(this.dataSource != null){
      release();
    }
    
    this.dataSource = new BasicDataSource();
    this.dataSource.setDriverClassName(DRIVER_NAME);
    this.dataSource.setUrl( String.format(DB_URL, this.dbPath) );
    this.dataSource.setUsername(login);
    this.dataSource.setPassword(password);    
    this.dataSource.setMaxActive(connectionPoolSize);
    this.dataSource.setDefaultAutoCommit(autoCommit);
    this.dataSource.setMaxWait(maxWait);
    this.dataSource.setConnectionInitSqls(Arrays.asList(new String[]{"PRAGMA foreign_keys = ON;"}));
  }
  
  public void release(){
    logger.debug("SqlDataSource: release the datasource and close all the connections.");
    if(this.dataSource != null){
      try {
        this.dataSource.close();
      } catch (SQLException e) {
        logger.error("An error occured while trying to close the datasource.", e);
      } finally {
        // Cleared even when close fails, so that a later intialize always builds a fresh pool.
        this.dataSource = null;
      }
    }
  }
  
  /**
   * Returns null instead of throwing when the pool gives no connection, so callers must check for
   * null. Calling it before intialize or after release throws a NullPointerException.
   */
  public Connection getConnection(){
    Connection connection = null;
    try{
      connection = dataSource.getConnection();
    }catch(SQLException e){
      logger.error("An error occured while trying to get a connection.", e);
    }
    return connection;
  }
  
}
