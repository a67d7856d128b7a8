/*
 * Maps the StringSample table, where each item is one row whose ItemValue column is read as a
 * string into a StringStorageItem. The superclass builds and runs the SQL.
 */
package com.hg.osgi.fwk.database.storage.sql;

import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.items.StorageItem;
import com.hg.osgi.fwk.database.storage.items.StringStorageItem;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Defines the string managed table of the data base sample.
 *
 */
public class StringSqlStorageSet extends AbstractSqlStorageSet {
    public static final String TABLE_NAME = "StringSample";

    public StringSqlStorageSet(SqlStorageSetConfiguration sqlStorageSetConfiguration, StorageSetConfiguration cfg, SqlDataSource datasource) {
        super(sqlStorageSetConfiguration, cfg, datasource);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public StorageItem createStorageItem() {
        return new StringStorageItem();
    }

    @Override
    public Object getItemValue(ResultSet resultSet) throws SQLException {
        // Returns null when the column holds SQL NULL.
        return resultSet.getString("ItemValue");
    }
}
