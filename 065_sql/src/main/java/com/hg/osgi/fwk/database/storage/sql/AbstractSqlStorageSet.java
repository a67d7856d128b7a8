package com.hg.osgi.fwk.database.storage.sql;

import com.hg.osgi.fwk.database.storage.StorageSet;
import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.items.StorageItem;
import com.hg.osgi.fwk.database.storage.sql.cache.CacheListener;
import com.hg.osgi.fwk.database.storage.sql.cache.CacheOperation;
import com.hg.osgi.fwk.database.storage.sql.cache.CacheQueue;
import com.hg.osgi.fwk.database.storage.sql.resultset.IntegerResultSetReader;
import com.hg.osgi.fwk.database.storage.sql.resultset.ResultSetReader;
import com.hg.osgi.fwk.database.storage.sql.utils.SqlDBUtils;

import java.security.InvalidParameterException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class used to store {@link StorageItem}s in SQL DataBase. All the concrete {@link StorageSet}
 * should extends this class to implements all specific methods. This class make use of the {@link SqlDataSource}
 * to persist the items.
 * 
 */
public abstract class AbstractSqlStorageSet implements StorageSet, ResultSetReader<List<StorageItem>>, CacheListener {
    /** The logger. */
    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Placeholder token in every request below; getRequestWithTableName swaps it for
     * getTableName(), so no field name or literal may contain this text.
     */
    protected static final String TABLE_NAME = "TABLE_NAME";
    protected static final String SQL_ID_FIELD = "Id";
    protected static final String SQL_BEGINDATE_FIELD = "BeginDate";
    protected static final String SQL_ENDDATE_FIELD = "EndDate";
    protected static final String SQL_ITEMVALUE_FIELD = "ItemValue";
    /**
     * Always the first filter: buildSQLRequest puts getId() first in the parameter list to fill
     * this placeholder.
     */
    protected static final String SQL_STORAGESET_ID_FILTER = "StorageSet_Id = ?";
    protected static final String SQL_ID_EQUAL_FILTER = SQL_ID_FIELD + " = ?";
    protected static final String SQL_BEGINDATE_SUPERIOR_FILTER = SQL_BEGINDATE_FIELD + " >= ?";
    protected static final String SQL_BEGINDATE_INFERIOR_FILTER = SQL_BEGINDATE_FIELD + " <= ?";
    protected static final String SQL_ENDDATE_SUPERIOR_FILTER = SQL_ENDDATE_FIELD + " >= ?";
    protected static final String SQL_ENDDATE_INFERIOR_FILTER = SQL_ENDDATE_FIELD + " <= ?";

    protected static final String SQL_WHERE_CLAUSE = " WHERE ";
    protected static final String SQL_AND_CLAUSE = " AND ";
    protected static final String SQL_OR_CLAUSE = " OR ";
    protected static final String SQL_STATEMENT_CHAR = "?";
    /**
     * Parameter order is Id, BeginDate, EndDate, ItemValue, StorageSet_Id, and must match
     * executeInsertStatement.
     */
    protected static final String SQL_INSERT_REQUEST = "INSERT INTO " + TABLE_NAME + " (" + SQL_ID_FIELD + ", "
            + SQL_BEGINDATE_FIELD + ", " + SQL_ENDDATE_FIELD + ", " + SQL_ITEMVALUE_FIELD + ", "
            + "StorageSet_Id" + ")" + " VALUES (" + SQL_STATEMENT_CHAR + "," + SQL_STATEMENT_CHAR + ","
            + SQL_STATEMENT_CHAR + "," + SQL_STATEMENT_CHAR + "," + SQL_STATEMENT_CHAR + ")";

    /**
     * Parameter order is BeginDate, EndDate, ItemValue, then Id, and must match
     * executeUpdateStatement; the set id is not changed.
     */
    protected static final String SQL_UPDATE_REQUEST = "UPDATE " + TABLE_NAME + " SET " + SQL_BEGINDATE_FIELD
            + " = ?, " + SQL_ENDDATE_FIELD + " = ? , " + SQL_ITEMVALUE_FIELD + " = ?" + " WHERE " + SQL_ID_FIELD
            + " = ?";
    protected static final String SQL_DELETE_REQUEST = "DELETE FROM " + TABLE_NAME;
    protected static final String SQL_DELETE_WHERE_STORAGESET_ID_REQUEST = SQL_DELETE_REQUEST + SQL_WHERE_CLAUSE
            + SQL_STORAGESET_ID_FILTER;
    /**
     * The column labels here are the ones read() looks up by name.
     */
    protected static final String SQL_SELECT_WHERE_STORAGESET_ID_REQUEST = "SELECT " + SQL_BEGINDATE_FIELD + ", "
            + SQL_ENDDATE_FIELD + ", " + SQL_ITEMVALUE_FIELD + ", " + SQL_ID_FIELD + "  FROM " + TABLE_NAME + " WHERE "
            + SQL_STORAGESET_ID_FILTER;
    protected static final String SQL_GET_NB_ITEMS_REQUEST = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE "
            + SQL_STORAGESET_ID_FILTER;

    /**
     * Deletes the N items with the earliest BeginDate in this set; parameters are the set id and
     * then N. The "limit" inside a subquery is dialect-dependent SQL.
     */
    protected static final String SQL_DELETE_LAST_ITEMS = "DELETE FROM " + TABLE_NAME + " WHERE " + SQL_ID_FIELD
            + " IN (SELECT " + SQL_ID_FIELD + " FROM " + TABLE_NAME + " WHERE " + SQL_STORAGESET_ID_FILTER
            + " ORDER BY " + SQL_BEGINDATE_FIELD + " ASC limit ?)";

    private StorageSetConfiguration configuration;
    private SqlStorageSetConfiguration sqlStorageSetConfiguration;
    private SqlDataSource sqlDataSource;
    private CacheQueue cacheQueue;

    /**
     * Constructor.
     * 
     * @param sqlStorageSetConfiguration
     *            the all configurations
     * @param configuration
     *            the sql storage set configuration
     * @param datasource
     *            the datasource to use
     */
    public AbstractSqlStorageSet(SqlStorageSetConfiguration sqlStorageSetConfiguration,
            StorageSetConfiguration configuration, SqlDataSource datasource) {
        super();
        this.sqlStorageSetConfiguration = sqlStorageSetConfiguration;
        this.configuration = configuration;
        this.sqlDataSource = datasource;
        if (this.configuration.isCacheEnabled()) {
            // The queue is created with this set as its CacheListener, so a flush from the queue
            // calls back into flush(List), which inserts.
            cacheQueue = new CacheQueue(100, this);
        }
    }

    @Override
    public int getId() {
        return configuration.getId();
    }

    public StorageItem add(StorageItem storageItem) throws StorageException {
        // Wraps one item in a list; the item is validated and copied with a fresh id, so the
        // returned item is not the argument.
        return add(Arrays.asList(storageItem)).get(0);
    }

    /**
     * The input items are never persisted as they are; each one is copied with a generated id.
     * When caching is on, the copies are only queued and nothing is written until the queue
     * flushes.
     */
    public List<StorageItem> add(List<StorageItem> storageItems) throws StorageException {
        isStorageItemsValid(storageItems);
        List<StorageItem> res = new ArrayList<StorageItem>(storageItems.size());
        for (StorageItem sItem : storageItems) {
            res.add(copyItemWithNewId(sItem));
        }
        if (cacheQueue != null) {
            for (StorageItem sItem : res) {
                cacheQueue.add(CacheOperation.INSERT, sItem);
            }
        } else {
            res = addOrUpdateStorageItems(false, res);
        }
        return res;
    }

    public void update(StorageItem storageItem) throws StorageException {
        update(Arrays.asList(storageItem));
    }

    public void update(List<StorageItem> storageItems) throws StorageException {
        isStorageItemsValid(storageItems);
        List<StorageItem> itemsToPersist = null;
        if (cacheQueue != null) {
            itemsToPersist = new ArrayList<StorageItem>();
            for (StorageItem storageItem : storageItems) {
                // add returns false when the queue does not take the item, for example when it is
                // not pending there; those items are written straight to the database.
                if (!cacheQueue.add(CacheOperation.UPDATE, storageItem)) {
                    // The item haven't been add to the queue so we directly update it in DB
                    itemsToPersist.add(storageItem);
                }
            }
        } else {
            itemsToPersist = storageItems;
        }
        // Called even when the list is empty; addOrUpdateStorageItems does nothing for an empty
        // list.
        addOrUpdateStorageItems(true, itemsToPersist);
    }

    @Override
    public void remove(Map<String, Object> paramMap) throws StorageException {
        // Remove the oldest entries
        if (paramMap != null && paramMap.containsKey("OldestItems")) {
            // The value must be an Integer: any other type throws ClassCastException, and null
            // throws NullPointerException when it is unboxed.
            Integer nbOfItemsToRemove = (Integer) paramMap.get("OldestItems");
            removeOldestEntries(nbOfItemsToRemove);
        } else {
            // With a null map this deletes every row of this set, which is how clear() works.
            Map<String, List<Object>> res = buildSQLRequest(getRequestWithTableName(SQL_DELETE_WHERE_STORAGESET_ID_REQUEST),
                    paramMap);
            String request = res.entrySet().iterator().next().getKey();
            if (cacheQueue != null) {
                // The queue is purged with the same filter so that pending items cannot be flushed
                // back after the delete.
                cacheQueue.remove(paramMap);
            }
            SqlDBUtils.executeBasicSqlRequest(sqlDataSource, request, res.get(request), null);
        }
    }

    @Override
    public void clear() throws StorageException {
        remove(null);
    }

    /**
     * Pending cached items are listed before the rows read from the database; the two sources are
     * not merged or de-duplicated.
     */
    public List<StorageItem> get(Map<String, Object> filter) throws StorageException {
        List<StorageItem> items = new ArrayList<StorageItem>();
        if (cacheQueue != null) {
            items.addAll(cacheQueue.get(filter));
        }
        Map<String, List<Object>> res = buildSQLRequest(getRequestWithTableName(getSelectWithStorageSetIdRequest()),
                filter);
        String request = res.entrySet().iterator().next().getKey();
        items.addAll(SqlDBUtils.executeBasicSqlRequest(sqlDataSource, request, res.get(request), this));
        return items;
    }

    @Override
    public int getNumberOfItems() throws StorageException {
        Integer res = SqlDBUtils.executeBasicSqlRequest(sqlDataSource,
                getRequestWithTableName(SQL_GET_NB_ITEMS_REQUEST), Arrays.asList((Object) getId()),
                new IntegerResultSetReader());
        // A null result from the reader counts as zero items.
        return res == null ? 0 : res.intValue();
    }

    @Override
    public void flush() throws StorageException {
        if (cacheQueue != null) {
            cacheQueue.flush();
        }
    }

    @Override
    public StorageSetConfiguration getConfiguration() {
        return configuration;
    }

    public void setExtensions(Map<String, String> extensions) throws StorageException {
        if (extensions != null && !extensions.isEmpty()) {
            Map<String, String> extensionsToAdd = new HashMap<String, String>();
            Map<String, String> extensionsToUpdate = new HashMap<String, String>();

            // Each key is sorted by whether it already exists in the configuration, so existing
            // keys are updated and new keys are inserted. The in-memory map is changed only after
            // its database call returns.
            if (configuration.getExtensions() == null) {
                configuration.setExtensions(new HashMap<String, String>());
            }

            for (Map.Entry<String, String> extension : extensions.entrySet()) {
                if (configuration.getExtensions().containsKey(extension.getKey())) {
                    extensionsToUpdate.put(extension.getKey(), extension.getValue());
                } else {
                    extensionsToAdd.put(extension.getKey(), extension.getValue());
                }
            }

            if (!extensionsToUpdate.isEmpty()) {
                sqlStorageSetConfiguration.updateExtensions(configuration.getId(), extensionsToUpdate);
                configuration.getExtensions().putAll(extensionsToUpdate);
            }
            if (!extensionsToAdd.isEmpty()) {
                sqlStorageSetConfiguration.addExtensions(configuration.getId(), extensionsToAdd);
                configuration.getExtensions().putAll(extensionsToAdd);
            }
        } else {
            logger.error("Impossible to set the extensions as the input parameter is null or empty.");
            // Runtime exception, not StorageException, so callers are not forced to catch it.
            throw new InvalidParameterException(
                    "Impossible to set the extensions as the input parameter is null or empty.");
        }
    }

    /**
     * Return the request prepared to replace the table name with the real one.
     * 
     * @param baseRequest
     *            the base request (with the table name placeholder)
     * @return the complete request with the real table name
     */
    private String getRequestWithTableName(String baseRequest) {
        return baseRequest.replace(TABLE_NAME, getTableName());
    }

    /**
     * Remove the oldest entries of this storage set.
     * 
     * @param nbOfItemsToRemove
     *            the number of items to remove.
     * @throws StorageException
     *             {@see StorageException}.
     */
    private void removeOldestEntries(int nbOfItemsToRemove) throws StorageException {
        // Blocks a zero or negative limit, which would delete nothing or, on some databases, fail.
        if (nbOfItemsToRemove < 1) {
            logger.error("Impossible to remove the last items as the specified number is < 1.");
            throw new InvalidParameterException("Impossible to remove the last items as the specified number is < 1.");
        }

        logger.debug("Remove the last items : {}", nbOfItemsToRemove);

        SqlDBUtils.executeBasicSqlRequest(sqlDataSource, getRequestWithTableName(SQL_DELETE_LAST_ITEMS),
                Arrays.asList((Object) getId(), nbOfItemsToRemove), null);
    }

    public void updateConfiguration(StorageSetConfiguration config) {
        configuration = config;
        // Turning caching off throws away pending queued operations through clear(); they are not
        // flushed first.
        if (config.isCacheEnabled() && cacheQueue == null) {
            cacheQueue = new CacheQueue(100, this);
        } else if (!config.isCacheEnabled() && cacheQueue != null) {
            cacheQueue.clear();
            cacheQueue = null;
        }
    }

    /**
     * Copy a storage item with an {@link StorageItem#getId() id} equal to the one generated.
     * 
     * @param storageItem
     *            the item to copy.
     * @return the copy of the storage item with a new id.
     * @throws StorageException
     *             {@see StorageException}.
     */
    private StorageItem copyItemWithNewId(StorageItem storageItem) throws StorageException {
        StorageItem copy = createStorageItem();
        copy.setId(generateId());
        copy.setBeginDate(storageItem.getBeginDate());
        copy.setEndDate(storageItem.getEndDate());
        copy.setValue(storageItem.getValue());
        return copy;
    }

    /**
     * Generate the unique id for the storage item.
     * 
     * @return the unique id of the storage item.
     */
    private Long generateId() {
        // Only the low 64 bits of a random UUID are used, so a collision is unlikely but possible.
        // There is no check against existing ids.
        return UUID.randomUUID().getLeastSignificantBits();
    }

    /**
     * Add Or update a storageItem based on the boolean update.
     * 
     * @param update
     *            if we do an update or always an add
     * @param storageItems
     *            the Items to add or update
     * @return the added storage items
     * @throws StorageException
     *             if a problem occurs
     */
    private List<StorageItem> addOrUpdateStorageItems(boolean update, List<StorageItem> storageItems)
            throws StorageException {
        // Returns the input unchanged without touching the database when there is no data source
        // or nothing to write.
        if (sqlDataSource != null && !storageItems.isEmpty()) {
            // Turning off auto-commit makes all rows and extensions of one call commit or roll
            // back together.
            Connection sqlConnection = getNonAutoCommintConnection();
            PreparedStatement statement = null;
            try {
                statement = SqlDBUtils.getPreparedStatement(sqlConnection, update ? getRequestWithTableName(
                        getUpdateRequest()) : getRequestWithTableName(getInsertRequest()));
                for (StorageItem sItem : storageItems) {
                    updateOrAddStorageItem(statement, sItem, update);
                }
                updateOrAddStorageItemExtensions(sqlConnection, storageItems, update);
                SqlDBUtils.commit(sqlConnection);
            } catch (StorageException se) {
                SqlDBUtils.rollback(sqlConnection);
                throw se;
            } finally {
                SqlDBUtils.closeStatementAndConnection(statement, sqlConnection);
            }
        }
        return storageItems;
    }

    /**
     * Update or add an item in database.
     * 
     * @param statement
     *            the prepare statement.
     * @param sItem
     *            the item.
     * @param update
     *            if we update or add
     * @throws StorageException
     *             if an error occurs.
     */
    private void updateOrAddStorageItem(PreparedStatement statement, StorageItem sItem, boolean update)
            throws StorageException {
        if (update) {
            executeUpdateStatement(statement, sItem);
        } else {
            executeInsertStatement(statement, sItem);
        }
    }

    /**
     * Return a connection which is NOT in auto commit mode.
     * 
     * @return the connection.
     * @throws StorageException
     *             {@see StorageException}.
     */
    private Connection getNonAutoCommintConnection() throws StorageException {
        Connection sqlConnection = sqlDataSource.getConnection();
        if (sqlConnection == null) {
            throw new StorageException("No connection available.");
        }
        SqlDBUtils.setConnectionNonAutoCommit(sqlConnection);
        return sqlConnection;
    }

    /**
     * Execute the query on update statement mode.
     * 
     * @param statement
     *            the prepared statement.
     * @param storageItem
     *            the storage item to persist.
     * @throws StorageException
     *             {@see StorageException}.
     */
    protected void executeUpdateStatement(PreparedStatement statement, StorageItem storageItem) throws StorageException {
        try {
            statement.setLong(1, storageItem.getBeginDate().getMillis());
            // A null end date is stored as 0; read() returns it as a DateTime at epoch 0, not as
            // null.
            statement.setLong(2, storageItem.getEndDate() != null ? storageItem.getEndDate().getMillis() : 0);
            statement.setObject(3, storageItem.getValue());
            statement.setLong(4, storageItem.getId());
            statement.execute();
        } catch (SQLException e) {
            logger.error("An error occured while trying to update the prepare statement.", e);
            throw new StorageException("An error occured while trying to update the prepare statement.", e);
        }
    }

    /**
     * Execute the query on insert statement mode.
     * 
     * @param statement
     *            the prepared statement.
     * @param storageItem
     *            the storage item to persist.
     * @throws StorageException
     *             {@see StorageException}.
     */
    protected void executeInsertStatement(PreparedStatement statement, StorageItem storageItem) throws StorageException {
        try {
            statement.setLong(1, storageItem.getId());
            statement.setLong(2, storageItem.getBeginDate().getMillis());
            statement.setLong(3, storageItem.getEndDate() != null ? storageItem.getEndDate().getMillis() : 0);
            statement.setObject(4, storageItem.getValue());
            // Links the row to this storage set through the StorageSet_Id column.
            statement.setInt(5, getId());
            statement.execute();
        } catch (SQLException e) {
            logger.error("An error occured while trying to insert the prepare statement.", e);
            throw new StorageException("An error occured while trying to insert the prepare statement.", e);
        }
    }

    @Override
    public List<StorageItem> read(Connection sqlConnection, ResultSet resultSet) throws StorageException {
        List<StorageItem> result = new ArrayList<StorageItem>();
        try {
            while (resultSet.next()) {
                StorageItem item = createStorageItem();
                item.setId(resultSet.getLong(SQL_ID_FIELD));
                item.setBeginDate(new DateTime(resultSet.getLong(SQL_BEGINDATE_FIELD)));
                // A stored 0 comes back as epoch 0; null end dates are not restored.
                item.setEndDate(new DateTime(resultSet.getLong(SQL_ENDDATE_FIELD)));
                item.setValue(getItemValue(resultSet));
                result.add(item);
            }
        } catch (SQLException e) {
            logger.error("An error ocurred while reading ResultSet.", e);
            throw new StorageException("An error ocurred while reading ResultSet.", e);
        }
        return result;
    }

    @Override
    public boolean flush(List<StorageItem> storageItems) {
        boolean res = true;
        try {
            addOrUpdateStorageItems(false, storageItems);
        } catch (StorageException e) {
            logger.debug("Error during flushing operation.", e);
            res = false;
        }
        return res;
    }

    /**
     * Build the SQL Request with the specific parameters.
     * 
     * @param baseRequest
     *            The base request.
     * @param paramMap
     *            the parameters.
     * @return a map with the request as key and the arguments to be injected as values.
     * @throws StorageException
     *             {@see StorageException}.
     */
    private Map<String, List<Object>> buildSQLRequest(String baseRequest, Map<String, Object> paramMap)
            throws StorageException {
        logger.debug("Build sql request base on :{}.", baseRequest);

        List<Object> parameters = new ArrayList<Object>();
        // The set id is always the first parameter, matching SQL_STORAGESET_ID_FILTER in the base
        // request.
        parameters.add(getId());

        if (paramMap != null) {
            // Filters are appended in a fixed order and each adds one parameter, so clause order
            // and parameter order stay aligned. Date filters are ignored unless the value is a
            // DateTime; for example AfterBeginDate given as a Long adds nothing.
            if (paramMap.containsKey("ById")) {
                baseRequest += SQL_AND_CLAUSE + SQL_ID_EQUAL_FILTER;
                parameters.add(paramMap.get("ById"));
            }

            Object date = null;
            if ((date = paramMap.get("AfterBeginDate")) != null
                    && date instanceof DateTime) {
                baseRequest += SQL_AND_CLAUSE + SQL_BEGINDATE_SUPERIOR_FILTER;
                parameters.add(((DateTime) date).getMillis());
            }

            if ((date = paramMap.get("BeforeBeginDate")) != null
                    && date instanceof DateTime) {
                baseRequest += SQL_AND_CLAUSE + SQL_BEGINDATE_INFERIOR_FILTER;
                parameters.add(((DateTime) date).getMillis());
            }

            if ((date = paramMap.get("AfterEndDate")) != null
                    && date instanceof DateTime) {
                baseRequest += SQL_AND_CLAUSE + SQL_ENDDATE_SUPERIOR_FILTER;
                parameters.add(((DateTime) date).getMillis());
            }

            if ((date = paramMap.get("BeforeEndDate")) != null
                    && date instanceof DateTime) {
                baseRequest += SQL_AND_CLAUSE + SQL_ENDDATE_INFERIOR_FILTER;
                parameters.add(((DateTime) date).getMillis());
            }
        }
        logger.debug("The sql request after filtering is :{}.", baseRequest);

        // A single-entry map; callers read the request back as its only key.
        Map<String, List<Object>> res = new HashMap<String, List<Object>>();
        res.put(baseRequest, parameters);
        return res;
    }

    /**
     * Check if the given {@link StorageItem} is valid; i.e. if it's neither {@code null} nor with a {@code null} value nor
     * with a {@code null} begin date.
     * 
     * @param storageItem
     *            the storage item to check
     * @throws InvalidParameterException
     *             exception raised if the input parameter isn't valid
     */
    private void isStorageItemValid(StorageItem storageItem) {
        if (storageItem == null || storageItem.getValue() == null || storageItem.getBeginDate() == null) {
            logger.error("AbstractSqlStorageSet: the storageItem passed in parameter is not valid.");
            throw new InvalidParameterException("AbstractSqlStorageSet: the storageItem passed in parameter is not valid.");
        }
    }

    /**
     * Check if the given storage item list is valid.
     * 
     * @param storageItems
     *            the storage items which have to be persisted
     * @throws InvalidParameterException
     *             exception raised if the input parameter isn't valid
     */
    private void isStorageItemsValid(List<StorageItem> storageItems) {
        if (storageItems == null || storageItems.isEmpty()) {
            logger.error("AbstractSqlStorageSet: the storageItem list passed in parameter is not valid.");
            throw new InvalidParameterException(
                    "AbstractSqlStorageSet: the storageItem list passed in parameter is not valid.");
        }
        for (StorageItem item : storageItems) {
            isStorageItemValid(item);
        }
    }

    /**
     * Hook for subclasses to persist item extensions; does nothing by default.
     */
    protected void updateOrAddStorageItemExtensions(Connection sqlConnection, List<StorageItem> storageItems,
            boolean update) throws StorageException {
        logger.debug("updateOrAddStorageItemExtensions nothing to do for this class.");

    }

    public String getInsertRequest() {
        return SQL_INSERT_REQUEST;
    }

    public String getUpdateRequest() {
        return SQL_UPDATE_REQUEST;
    }

    public String getSelectWithStorageSetIdRequest() {
        return SQL_SELECT_WHERE_STORAGESET_ID_REQUEST;
    }

    /**
     * Must be overridde to get the right table name.
     * 
     * @return the table name for a specific StorageItem type.
     */
    public abstract String getTableName();

    /**
     * Create an instance of the storage item belonging to the storage set.
     * 
     * @return the storage item.
     */
    protected abstract StorageItem createStorageItem();

    /**
     * Get the value used in the storage Item.
     * 
     * @param resultSet
     *            the resultset.
     * @return The item value.
     * @throws SQLException
     *             {@see SQLException}.
     */
    protected abstract Object getItemValue(ResultSet resultSet) throws SQLException;
}
