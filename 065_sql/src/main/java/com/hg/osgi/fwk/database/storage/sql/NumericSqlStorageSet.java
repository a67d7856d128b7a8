/*
 * Stores single numeric samples in the NumericalSample table, relying on the parent class for all
 * SQL and adding only the table name, the item type and how a value column is read.
 */
package com.hg.osgi.fwk.database.storage.sql;

import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.items.NumericStorageItem;
import com.hg.osgi.fwk.database.storage.items.StorageItem;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * SQL {@link NumericStorageSet} persistence implementation existing in the database
 * using tables that follow the {@link AbstractSqlStorageSet} structure.   
 *
 */
public class NumericSqlStorageSet extends AbstractSqlStorageSet {

  public final static String TABLE_NAME = "NumericalSample";

  public NumericSqlStorageSet(SqlStorageSetConfiguration sqlStorageSetConfiguration, StorageSetConfiguration cfg, SqlDataSource datasource) {
    super(sqlStorageSetConfiguration, cfg, datasource);
  }
  
  @Override
  public String getTableName(){
    return TABLE_NAME;
  }
  
  @Override
  public StorageItem createStorageItem() {
    return new NumericStorageItem();
  }

  @Override
  public Object getItemValue(ResultSet resultSet) throws SQLException {
    // The value is read as a double, and a SQL NULL in ItemValue comes back as 0.0 under JDBC
    // rules.
    return resultSet.getDouble("ItemValue");
  } 
  
}
