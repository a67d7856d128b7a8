package com.hg.osgi.fwk.database.storage.sql;

import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.items.StorageItem;
import com.hg.osgi.fwk.database.storage.sql.utils.SqlDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sql storage set whose items carry a map of values stored in an extension table.
 */
public abstract class AbstractMapSqlStorageSet extends AbstractSqlStorageSet {
    
    Logger logger = LoggerFactory.getLogger(this.getClass());
    
    public static final String SQL_SEPARATOR = ",";
    
    public static final String SQL_END_CHAR = ")";
    
    protected static final String MAP_SAMPLE_ID_FIELD = "MapSample_Id";

    protected static final String SQL_SAMPLEMAP_ID_FILTER = MAP_SAMPLE_ID_FIELD + " = ?";

    protected static final String SQL_INSERT_REQUEST = "INSERT INTO TABLE_NAME (Id, BeginDate, EndDate, StorageSet_Id) VALUES (?,?,?,?)";

    protected static final String SQL_UPDATE_REQUEST = "UPDATE TABLE_NAME SET BeginDate = ?, EndDate = ? WHERE Id = ?";

    protected static final String SQL_SELECT_WHERE_STORAGESET_ID_REQUEST = "SELECT BeginDate, EndDate, Id  FROM TABLE_NAME WHERE StorageSet_Id = ?";

    /**
     * @param sqlStorageSetConfiguration
     * @param cfg
     * @param datasource
     */
    public AbstractMapSqlStorageSet(SqlStorageSetConfiguration sqlStorageSetConfiguration, StorageSetConfiguration cfg, SqlDataSource datasource) {
        super(sqlStorageSetConfiguration, cfg, datasource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInsertRequest( ){       
        return SQL_INSERT_REQUEST;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUpdateRequest( ){
        return SQL_UPDATE_REQUEST;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSelectWithStorageSetIdRequest() {
        return SQL_SELECT_WHERE_STORAGESET_ID_REQUEST;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItemValue(ResultSet resultSet) throws SQLException {
        // Values are not read from the main row. They are filled later by getMapValues from the
        // extension table.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateOrAddStorageItemExtensions(Connection sqlConnection, List<StorageItem> storageItems, boolean update) throws StorageException {
        // On update, the map rows are updated through updateMapValues. Otherwise, every map row is
        // inserted fresh.
        if(update) {
            updateMapValues(sqlConnection, storageItems);
        } else {
            insertMapValues(sqlConnection, storageItems);
        }
    }

    /**
     * Deletes the sample's rows of the extension table whose index is not a key of the map, so an
     * update replaces the whole map; an empty map deletes all the sample's rows.
     */
    protected void deleteAbsentIndexes(PreparedStatement statement, String extensionTable, String indexField, Long mapSampleId,
            Map<?, ?> map) throws SQLException {
        StringBuilder sql = new StringBuilder("DELETE FROM " + extensionTable + " WHERE " + MAP_SAMPLE_ID_FIELD + " = ?");
        if (!map.isEmpty()) {
            sql.append(" AND ").append(indexField).append(" NOT IN (");
            for (int i = 0; i < map.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(")");
        }
        PreparedStatement delete = statement.getConnection().prepareStatement(sql.toString());
        try {
            delete.setLong(1, mapSampleId);
            int i = 2;
            for (Object key : map.keySet()) {
                delete.setObject(i++, key);
            }
            delete.executeUpdate();
        } finally {
            delete.close();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeUpdateStatement(PreparedStatement statement, StorageItem storageItem) throws StorageException {
        try {
            // The begin date must be set, because its millis are bound without a null check.
            statement.setLong(1, storageItem.getBeginDate().getMillis());
            // A missing end date is stored as 0, so 0 stands for "no end date" in the EndDate
            // column.
            statement.setLong(2, storageItem.getEndDate() != null ? storageItem.getEndDate().getMillis() : 0);
            // The bind order follows SQL_UPDATE_REQUEST: BeginDate, EndDate, then Id in the WHERE
            // clause.
            statement.setLong(3, storageItem.getId());
            
            statement.execute();
        } catch(SQLException e) {
            logger.error("An error occured while trying to update the prepare statement.", e);
            throw new StorageException("An error occured while trying to update the prepare statement.", e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeInsertStatement(PreparedStatement statement, StorageItem storageItem) throws StorageException {
        try {
            // The bind order follows SQL_INSERT_REQUEST: Id, BeginDate, EndDate, StorageSet_Id.
            statement.setLong(1, storageItem.getId());
            statement.setLong(2, storageItem.getBeginDate().getMillis());
            // As in the update, a missing end date is written as 0.
            statement.setLong(3, storageItem.getEndDate() != null ? storageItem.getEndDate().getMillis() : 0);
            // The last column takes the id of this storage set, not the item id.
            statement.setInt(4, getId());
            
            statement.execute();
        } catch(SQLException e) {
            logger.error("An error occured while trying to insert the prepared statement.", e);
            throw new StorageException("An error occured while trying to insert the prepared statement.", e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<StorageItem> read(Connection sqlConnection, ResultSet resultSet) throws StorageException {
        // The main rows are read first, so the items exist and carry their ids before their map
        // values are attached.
        List<StorageItem> storageItems = super.read(sqlConnection, resultSet);
        
        // An empty list skips the extension query, so buildGetIndexesSqlRequest is never reached
        // from here with no ids, which would leave the request without any id or closing ")".
        if(!storageItems.isEmpty()) {
            getMapValues(sqlConnection, storageItems);
        }
        
        return storageItems;
    }
    
    /**
     * Build the sql request retrieving the map values of the given items.
     * 
     * @return The {@link String} containing the request, ending with the list of item ids.
     */
    protected String buildGetIndexesSqlRequest(Map<Long, StorageItem> storageItemsByids) {
        // The prefix from getSqlExtensionSelectWithSampleIdRequest must end with an open list,
        // such as "... IN (", because only the ids and the closing ")" are appended here.
        StringBuilder request = new StringBuilder(getSqlExtensionSelectWithSampleIdRequest());

        // The ids come in HashMap key order, which is arbitrary. Ids 7, 3 and 12 might give
        // "7,12,3)", so the request must not rely on id order.
        List<Long> ids = new ArrayList<>(storageItemsByids.keySet());
        for(int i = 0 ; i < ids.size() ; i++) {
            // Ids are appended as numbers rather than bound as parameters, so the text changes
            // with every set of items.
            request.append(ids.get(i));
            // The last id gets ")" and every earlier one gets ",". A single id 5 gives "5)".
            if(i == ids.size() - 1) {
                request.append(SQL_END_CHAR);
            } else {
                request.append(SQL_SEPARATOR);
            }
        }
        
        return request.toString();
    }
    
    /**
     * Get the sql value to retrieve the sample id from the extension table.
     * 
     * @return The sql value.
     */
    protected abstract String getSqlExtensionSelectWithSampleIdRequest();
    
    /**
     * Get the sql resquest to check if the index is already inserted for a given sample.
     * 
     * @return The request to get the index.
     */
    protected abstract String getSqlExtensionIndexExistRequest();
    
    /**
     * Insert the map values of the given items.
     * 
     * @param sqlConnection
     * @param storageItems
     * @throws StorageException 
     */
    public void insertMapValues(Connection sqlConnection, List<StorageItem> storageItems) throws StorageException {
        updateOrInsertMapValues(sqlConnection, storageItems, false);
    }

    /**
     * Update the map values of the given items.
     * 
     * @param sqlConnection
     * @param storageItems
     * @throws StorageException 
     */
    public void updateMapValues(Connection sqlConnection, List<StorageItem> storageItems) throws StorageException {
        updateOrInsertMapValues(sqlConnection, storageItems, true);
    }
    
    /**
     * Update or insert the extension storage item.
     * 
     * @param sqlConnection
     * @param storageItems
     * @param update
     * @throws StorageException 
     */
    private void updateOrInsertMapValues(Connection sqlConnection, List<StorageItem> storageItems, boolean update)
        throws StorageException {
        PreparedStatement statement = null;

        PreparedStatement statementCheck = null;
        PreparedStatement statementInsert = null;
        try {
            // One statement is prepared for the main operation, chosen by the update flag.
            statement = SqlDBUtils.getPreparedStatement(sqlConnection, update ? getExtensionUpdateRequest() : getExtensionInsertRequest() );
            
            // On update, a value may not yet have an extension row. The check and insert
            // statements let the subclass insert the rows that are missing and update the rest.
            if(update) {
                statementCheck = SqlDBUtils.getPreparedStatement(sqlConnection, getSqlExtensionIndexExistRequest() );
                statementInsert   = SqlDBUtils.getPreparedStatement(sqlConnection, getExtensionInsertRequest() );
                executeUpdateExtensionStatement(statement, statementCheck, statementInsert, storageItems);
            } else {
                executeInsertExtensionStatement(statement, storageItems);
            }
        } catch (SQLException | StorageException e) {
            
            logger.error("An error occured while trying to update or insert map values.", e);
            throw new StorageException("An error occured while trying to update or insert map values.", e);
        } finally { // Close all the statements
            SqlDBUtils.closeStatement(statement);
            
            SqlDBUtils.closeStatement(statementCheck);
            SqlDBUtils.closeStatement(statementInsert);
        }
    }
    
    /**
     * Fill the given storage items with their map values read from the extension table.
     * 
     * @param sqlConnection
     * @param storageItems
     * @throws StorageException Thrown if it occured an error during the retrieve of data.
     */
    public void getMapValues(Connection sqlConnection, List<StorageItem> storageItems) throws StorageException {
        
        Map<Long, StorageItem> storageItemsByids = new HashMap<>();
        // Items are keyed by id. If two items share an id, the later one replaces the earlier, and
        // only that one is filled from the extension rows.
        for(StorageItem storageItem : storageItems) { //Retrieve all items ids to fill them after the specific sql request
            storageItemsByids.put(storageItem.getId(), storageItem);
        }

        String request = buildGetIndexesSqlRequest(storageItemsByids);
        
        //Call the appropriate sql request and return the results (here indexes)
        PreparedStatement statement  = null;
        ResultSet resultSet = null;
        try {
            // The request is fully built before preparing, so no parameters are bound here.
            statement = SqlDBUtils.getPreparedStatement(sqlConnection, request);
            resultSet = statement.executeQuery();
        
            // The subclass maps each row back to its item through the id keys in
            // storageItemsByids.
            readExtensionResultSet(resultSet, storageItemsByids);
        } catch(SQLException e) {
            logger.error("An error occured while trying to get indexes.", e);
            throw new StorageException("An error occured while trying to get indexes.", e);
        } finally {
            // The result set is closed before its statement.
            SqlDBUtils.closeResultSet(resultSet);
            SqlDBUtils.closeStatement(statement);
        }
    }

    /**
     * Get the string for insert request.
     * 
     * @return The sql request.
     */
    protected abstract String getExtensionInsertRequest();
    
    /**
     * Get the string for the update request.
     * 
     * @return The sql request.
     */
    protected abstract String getExtensionUpdateRequest();

    /**
     * Execute the update statement for the extension.
     * 
     * @param statement
     * @param statementCheck
     * @param statementInsert
     * @param storageItems
     * @throws SQLException 
     */
    protected abstract void executeUpdateExtensionStatement(PreparedStatement statement, PreparedStatement statementCheck,
            PreparedStatement statementInsert, List<StorageItem> storageItems) throws SQLException;
    
    /**
     * Execute the insert statement for the extension.
     * @param statement
     * @param storageItems
     * @throws SQLException 
     */
    protected abstract void executeInsertExtensionStatement(PreparedStatement statement, List<StorageItem> storageItems) throws SQLException;
    
    /**
     * Check if the given index already exists for a given sample.
     * 
     * @param statement
     * @param id
     * @param value
     * @return True if the index already exists, else false.
     */
    protected abstract boolean executeIsExtensionIndexExist(PreparedStatement statement, Long id, Object value) throws SQLException;
    
    /**
     * Read the resultSet received from the request of {@link #buildGetIndexesSqlRequest(Map)}.
     * 
     * @param resultSet
     * @param storageItemsByids
     * @throws SQLException 
     */
    protected abstract void readExtensionResultSet(ResultSet resultSet, Map<Long, StorageItem> storageItemsByids) throws SQLException;
}
