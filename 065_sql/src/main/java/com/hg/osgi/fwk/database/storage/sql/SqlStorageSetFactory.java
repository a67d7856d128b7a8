package com.hg.osgi.fwk.database.storage.sql;

import com.hg.osgi.fwk.database.storage.StorageSet;
import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;

import java.security.InvalidParameterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for Sql Storage Set objects.
 *
 */
public class SqlStorageSetFactory {

  /** Logger. */
  static Logger LOGGER = LoggerFactory.getLogger(SqlStorageSetFactory.class);

  /**
   * Private constructor.
   */
  private SqlStorageSetFactory() {
  }

  /**
   * Create an storage set based on the configuration.
   * 
   * @param sqlStorageSetConfiguration
   *          SqlStorageSetConfiguration corresponding to the StorageSet to create.
   * @param cfg
   *          StorageSetConfiguration corresponding to the StorageSet to create.
   * @param dataSource
   *          Connection to the database.
   * @return the new StorageSet object.
   */
  public static StorageSet create(SqlStorageSetConfiguration sqlStorageSetConfiguration, StorageSetConfiguration cfg,
      SqlDataSource dataSource) {
    LOGGER.debug("Creation of a new StorageSet.");

    // Validation runs before logging cfg.getId() and before the switch. Without it, a null cfg
    // would fail with a NullPointerException instead of InvalidParameterException.
    checkParameters(sqlStorageSetConfiguration, cfg, dataSource);

    LOGGER.debug("Create a new StorageSet of type:{}, with id:{}.", cfg.getSampleKind(), cfg.getId());

    StorageSet storageSet = null;
    // The sample kind decides which concrete StorageSet class is built. Each branch receives the
    // same three arguments.
    switch (cfg.getSampleKind()) {
      case BOOLEAN:
        storageSet = new BoolSqlStorageSet(sqlStorageSetConfiguration, cfg, dataSource);
        break;
      case NUMERICAL:
        storageSet = new NumericSqlStorageSet(sqlStorageSetConfiguration, cfg, dataSource);
        break;
      case STRING:
        storageSet = new StringSqlStorageSet(sqlStorageSetConfiguration, cfg, dataSource);
        break;
      case MULTINUMERICAL:
        storageSet = new NumericMapSqlStorageSet(sqlStorageSetConfiguration, cfg, dataSource);
        break;
      case MAP:
        storageSet = new StringMapSqlStorageSet(sqlStorageSetConfiguration, cfg, dataSource);
        break;
      // A kind with no branch here gives a null result, which callers must handle.
      default:
        LOGGER.debug("The request StorageSet type is not yet supported: {}.", cfg.getSampleKind());
        break;
    }

    return storageSet;
  }

  /**
   * Check if the parameters to build the storage set are valid. Throw InvalidParameterException if they are not.
   * 
   * @param sqlStorageSetConfiguration
   *          SqlStorageSetConfiguration to be checked if it is null.
   * @param configuration
   *          StorageSetConfiguration to be checked if it is null or there is no id.
   * @param dataSource
   *          SqlDataSource to be checked if it is null.
   */
  private static void checkParameters(SqlStorageSetConfiguration sqlStorageSetConfiguration,
      StorageSetConfiguration configuration, SqlDataSource dataSource) {
    if (sqlStorageSetConfiguration == null) {
      String errorMsg = "Impossible to create the StorageSet as the sqlStorageSetConfiguration is null.";
      LOGGER.error(errorMsg);
      throw new InvalidParameterException(errorMsg);
    }

    // An id is required because a storage set is only built for a configuration that is already
    // stored.
    if ((configuration == null) || (configuration.getId() == null)) {
      String errorMsg = "Impossible to create the StorageSet as the configuration is null or the id is null.";
      LOGGER.error(errorMsg);
      throw new InvalidParameterException(errorMsg);
    }

    if (dataSource == null) {
      String errorMsg = "Impossible to create the StorageSet as the dataSource is null.";
      LOGGER.error(errorMsg);
      throw new InvalidParameterException(errorMsg);
    }
  }

}
