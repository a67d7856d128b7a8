/*
 * Stores items whose value is a map of string keys to string values: the superclass handles the
 * parent row in MapSample, and each key/value pair becomes one row of StringMapItem linked to it
 * by MapSample_Id. This class supplies the child-table SQL and binds its parameters. Inserts write
 * every pair, and updates reconcile the stored rows with the new map. Reads rebuild each item's
 * map from the child rows. The insert and update statements both take their parameters in the
 * order value, MapSample_Id, key, so one helper binds both.
 */
package com.hg.osgi.fwk.database.storage.sql;

import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.items.MapStorageItem;
import com.hg.osgi.fwk.database.storage.items.StorageItem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringMapSqlStorageSet extends AbstractMapSqlStorageSet {
    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Parent table, returned by getTableName; the key/value rows live in the extension table
     * below.
     */
    public static final String TABLE_NAME = "MapSample";
    public static final String EXTENSION_TABLE_NAME = "StringMapItem";

    // Map item properties
    protected static final String MAP_ITEM_INDEX_FIELD = "StringName";
    protected static final String MAP_ITEM_VALUE_FIELD = "StringValue";

    //SQL STATEMENT OF EACH OPERATION RELATED TO String EXTENSION
    protected static final String SQL_STR_EXTENSION_INSERT_REQUEST = "INSERT INTO " + EXTENSION_TABLE_NAME
            + " (" + MAP_ITEM_VALUE_FIELD + ", " + "MapSample_Id" + ", " + MAP_ITEM_INDEX_FIELD + ") VALUES (?,?,?)";

    /**
     * Parameter order matches the insert statement (value, MapSample_Id, key), which lets
     * executeSimpleStatement bind either statement.
     */
    protected static final String SQL_STR_EXTENSION_UPDATE_REQUEST = "UPDATE " + EXTENSION_TABLE_NAME + " SET " + MAP_ITEM_VALUE_FIELD
            + " = ? WHERE " + "MapSample_Id" + " = ? AND " + MAP_ITEM_INDEX_FIELD + " = ?";

    /**
     * The string ends open after "IN (", so the list of sample ids and the closing parenthesis
     * must be appended before it can be prepared.
     */
    protected static final String SQL_STR_EXTENSION_SELECT_WHERE_MAPSAMPLE_ID_IN_REQUEST = "SELECT Id, "
            + MAP_ITEM_INDEX_FIELD + ", " + MAP_ITEM_VALUE_FIELD + ", " + "MapSample_Id" + "  FROM "
            + EXTENSION_TABLE_NAME + " WHERE " + "MapSample_Id" + " IN (";

    /**
     * Parameters are MapSample_Id then key, the order bound by executeIsExtensionIndexExist.
     */
    protected static final String SQL_STR_EXTENSION_INDEX_EXIST_REQUEST = "SELECT COUNT(*) FROM " + EXTENSION_TABLE_NAME + " WHERE " + "MapSample_Id" + " = ? AND " + MAP_ITEM_INDEX_FIELD + " = ? ";

    public StringMapSqlStorageSet(SqlStorageSetConfiguration sqlStorageSetConfiguration, StorageSetConfiguration cfg, SqlDataSource datasource) {
        super(sqlStorageSetConfiguration, cfg, datasource);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getSqlExtensionSelectWithSampleIdRequest() {
        return SQL_STR_EXTENSION_SELECT_WHERE_MAPSAMPLE_ID_IN_REQUEST;
    }

    @Override
    protected String getSqlExtensionIndexExistRequest() {
        return SQL_STR_EXTENSION_INDEX_EXIST_REQUEST;
    }

    @Override
    protected String getExtensionInsertRequest() {
        return SQL_STR_EXTENSION_INSERT_REQUEST;
    }

    @Override
    protected String getExtensionUpdateRequest() {
        return SQL_STR_EXTENSION_UPDATE_REQUEST;

    }

    @Override
    protected StorageItem createStorageItem() {
        return new MapStorageItem();
    }

    @Override
    protected void executeUpdateExtensionStatement(PreparedStatement statementUpdate, PreparedStatement statementCheck, PreparedStatement statementInsert,
            List<StorageItem> storageItems) throws SQLException {
        // Each map key costs one COUNT query and then one update or insert, so a map with 3 keys
        // runs 6 statements; rows of keys absent from the new map are deleted first.
        for (StorageItem storageItem : storageItems) {
            deleteAbsentIndexes(statementCheck, EXTENSION_TABLE_NAME, MAP_ITEM_INDEX_FIELD, storageItem.getId(), ((MapStorageItem) storageItem).getValue());
            // The cast assumes every item passed in is a MapStorageItem; any other type raises
            // ClassCastException.
            for (Map.Entry<String, String> entry : ((MapStorageItem) storageItem).getValue().entrySet()) {
                // Upsert per key: for a key already stored the value is overwritten, otherwise a
                // new row is inserted.
                if (executeIsExtensionIndexExist(statementCheck, storageItem.getId(), entry.getKey())) {
                    executeSimpleStatement(statementUpdate, entry.getKey(), entry.getValue(), storageItem.getId());
                } else {
                    executeSimpleStatement(statementInsert, entry.getKey(), entry.getValue(), storageItem.getId());
                }
            }
        }
    }

    @Override
    protected void executeInsertExtensionStatement(PreparedStatement statement, List<StorageItem> storageItems) throws SQLException {
        for (StorageItem storageItem : storageItems) {
            // Fresh items have no child rows yet, so every pair is inserted with no existence
            // check; an empty map writes no rows.
            for (Map.Entry<String, String> entry : ((MapStorageItem) storageItem).getValue().entrySet()) {
                executeSimpleStatement(statement, entry.getKey(), entry.getValue(), storageItem.getId());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean executeIsExtensionIndexExist(PreparedStatement statement, Long mapSampleId, Object index) throws SQLException {
        statement.setLong(1, mapSampleId);
        // The key is stored as text, so a non-string index is matched by its toString form, and a
        // null index throws NullPointerException.
        statement.setString(2, index.toString());
        ResultSet rs = statement.executeQuery();
        // COUNT(*) yields one row even when nothing matches, so the false fallback after this
        // block covers only an empty result.
        if (rs.next()) {
            int numberOfRows = rs.getInt(1);
            return (numberOfRows > 0);
        }
        return false;
    }

    @Override
    protected void readExtensionResultSet(ResultSet resultSet, Map<Long, StorageItem> storageItemsByids) throws SQLException {
        while (resultSet.next()) {
            Long itemId = resultSet.getLong("MapSample_Id");
            String itemIndex = resultSet.getString(MAP_ITEM_INDEX_FIELD);
            String itemValue = resultSet.getString(MAP_ITEM_VALUE_FIELD);
            // Every MapSample_Id in the result must already be a key of storageItemsByids, or get
            // returns null and this line throws. The map is created on the first row for an item,
            // and later rows for the same key overwrite earlier ones.
            if (storageItemsByids.get(itemId).getValue() == null) {
                storageItemsByids.get(itemId).setValue(new HashMap<String, String>());
            }
            ((MapStorageItem) storageItemsByids.get(itemId)).getValue().put(itemIndex, itemValue);
        }
    }

    private void executeSimpleStatement(PreparedStatement statement, String index, String value, Long mapSampleId) throws SQLException {
        // Binds value, sample id, key in that order, which fits both the insert and update
        // statements.
        statement.setString(1, value);
        statement.setLong(2, mapSampleId);
        statement.setString(3, index);
        statement.execute();
    }
}
