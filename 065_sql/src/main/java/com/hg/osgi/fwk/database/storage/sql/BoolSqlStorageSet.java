package com.hg.osgi.fwk.database.storage.sql;

import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.items.BoolStorageItem;
import com.hg.osgi.fwk.database.storage.items.StorageItem;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Basic implementation of the sql storage set for Boolean.
 * 
 */
public class BoolSqlStorageSet extends AbstractSqlStorageSet {

    /**
     * Hides the parent's placeholder constant; getTableName() returns this name, and the
     * placeholder in the parent's requests is replaced with it.
     */
    public static final String TABLE_NAME = "BoolSample";

    /**
     * Constructor.
     * 
     * @param sqlStorageSetConfiguration
     *            the all configurations
     * @param cfg
     *            the storage set configuration
     * @param datasource
     *            the data source
     */
    public BoolSqlStorageSet(SqlStorageSetConfiguration sqlStorageSetConfiguration, StorageSetConfiguration cfg,
            SqlDataSource datasource) {
        super(sqlStorageSetConfiguration, cfg, datasource);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public StorageItem createStorageItem() {
        return new BoolStorageItem();
    }

    @Override
    public Object getItemValue(ResultSet resultSet) throws SQLException {
        // getBoolean maps SQL NULL to false, so a null value reads back as false.
        return Boolean.valueOf(resultSet.getBoolean(SQL_ITEMVALUE_FIELD));
    }
}
