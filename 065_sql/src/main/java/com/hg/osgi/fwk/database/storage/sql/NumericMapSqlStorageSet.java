/*
 * Stores map-valued samples whose keys are Integer indexes and whose values are Double. Each
 * sample row sits in the MapSample table, and each map entry is one row of NumericalMapItem linked
 * back through MapSample_Id. The parent class supplies the SQL texts through the getters here and
 * passes prepared statements into the execute methods. On update, stale indexes are deleted first,
 * then each entry is either updated or inserted after a count check. On read, result rows are
 * folded back into the map of the item with the matching sample id.
 */
package com.hg.osgi.fwk.database.storage.sql;

import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.items.MultiNumericStorageItem;
import com.hg.osgi.fwk.database.storage.items.StorageItem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL {@link MapStorageSet} persistence implementation existing in the database
 * using tables that follow the {@link AbstractSqlStorageSet} structure.   
 *
 */
public class NumericMapSqlStorageSet extends AbstractMapSqlStorageSet {

  Logger logger = LoggerFactory.getLogger(this.getClass());
  
  /**
   * getTableName reports TABLE_NAME for the sample rows, while the per-index values live in
   * EXTENSION_TABLE_NAME and point back to their sample through the MapSample_Id column.
   */
  public final static String TABLE_NAME = "MapSample";
  public final static String EXTENSION_TABLE_NAME = "NumericalMapItem";

  
  // Key and value fields in the SQL extension data table
  protected final static String MAP_ITEM_INDEX_FIELD = "NumericalIndex";
  protected final static String MAP_ITEM_VALUE_FIELD = "NumericalValue";
  
  // Specific map data insert/update SQL requests
  protected static final String SQL_NUM_EXTENSION_INSERT_REQUEST = "INSERT INTO " + EXTENSION_TABLE_NAME + " ("+MAP_ITEM_VALUE_FIELD+", "+ "MapSample_Id" +", "+ MAP_ITEM_INDEX_FIELD +") VALUES (?,?,?)";
  /**
   * The UPDATE binds value, sample id and index in that order. These are the same positions as the
   * INSERT column list, so executeSimpleStatement can fill either statement with one parameter
   * layout.
   */
  protected static final String SQL_NUM_EXTENSION_UPDATE_REQUEST = "UPDATE " + EXTENSION_TABLE_NAME + " SET "+MAP_ITEM_VALUE_FIELD+" = ? WHERE "+"MapSample_Id"+" = ? AND "+ MAP_ITEM_INDEX_FIELD +" = ?";
  
  // Specific map data select SQL request
  protected static final String SQL_NUM_EXTENSION_SELECT_WHERE_MAPSAMPLE_ID_IN_REQUEST = "SELECT " + "Id" + ", " + MAP_ITEM_INDEX_FIELD + ", " + MAP_ITEM_VALUE_FIELD + ", " + "MapSample_Id" +"  FROM " + EXTENSION_TABLE_NAME + " WHERE " + "MapSample_Id" + " IN (";
  
  
  /**
   * Counts the rows for one (sample id, index) pair, and executeIsExtensionIndexExist treats any
   * count above zero as an existing entry.
   */
  protected static final String SQL_NUM_EXTENSION_INDEX_EXIST_REQUEST = "SELECT COUNT(*) FROM "+ EXTENSION_TABLE_NAME + " WHERE "+ "MapSample_Id" +" = ? AND " + MAP_ITEM_INDEX_FIELD + " = ? ";
  
  public NumericMapSqlStorageSet(SqlStorageSetConfiguration sqlStorageSetConfiguration, StorageSetConfiguration cfg, SqlDataSource datasource) {
    super(sqlStorageSetConfiguration, cfg, datasource);
  }

  @Override
  public String getTableName(){
    return TABLE_NAME;
  }
  
  @Override
  protected String getSqlExtensionSelectWithSampleIdRequest(){
    // The returned text stops at an open "IN (". It only becomes valid SQL once a list of sample
    // ids and a closing parenthesis are appended.
    return SQL_NUM_EXTENSION_SELECT_WHERE_MAPSAMPLE_ID_IN_REQUEST;
  }
  
  @Override
  protected String getSqlExtensionIndexExistRequest() {
    return SQL_NUM_EXTENSION_INDEX_EXIST_REQUEST;
  }
  
  @Override
  protected String getExtensionInsertRequest() {
    return SQL_NUM_EXTENSION_INSERT_REQUEST;
  }

  @Override
  protected String getExtensionUpdateRequest() {
    return SQL_NUM_EXTENSION_UPDATE_REQUEST;
  }

  @Override
  public StorageItem createStorageItem() {
    return new MultiNumericStorageItem();
  }

  /**
   * For each map entry, a count query decides between update and insert, so every entry costs two
   * round trips. An item with an empty map only deletes its rows.
   */
  @Override
  protected void executeUpdateExtensionStatement(PreparedStatement statementUpdate, PreparedStatement statementCheck, PreparedStatement statementInsert, List<StorageItem> storageItems) throws SQLException{
    
    for(StorageItem storageItem : storageItems){
      
      // Every item is cast to MultiNumericStorageItem; any other item type fails with a
      // ClassCastException before its rows are touched. Rows of indexes absent from the new map
      // are deleted first.
      deleteAbsentIndexes(statementCheck, EXTENSION_TABLE_NAME, MAP_ITEM_INDEX_FIELD, storageItem.getId(), ((MultiNumericStorageItem)storageItem).getValue());
      // Example: stored {1: 2.5}, new map {1: 3.0, 2: 4.0}. Index 1 counts one row and is updated
      // to 3.0, and index 2 counts zero rows and is inserted.
      for(Map.Entry<Integer, Double> entry :((MultiNumericStorageItem)storageItem).getValue().entrySet()){   
        
        if(executeIsExtensionIndexExist(statementCheck, storageItem.getId(), entry.getKey())){
          executeSimpleStatement(statementUpdate, entry.getKey(), entry.getValue(), storageItem.getId());
        }else{
          executeSimpleStatement(statementInsert, entry.getKey(), entry.getValue(), storageItem.getId());
        }    
      }  
    }     
  }
  
  /**
   * Each entry becomes a new row with no existence check, so an item with an empty map writes
   * nothing here.
   */
  @Override
  protected void executeInsertExtensionStatement(PreparedStatement statement, List<StorageItem> storageItems) throws SQLException{
    
    for(StorageItem storageItem : storageItems){      
      for(Map.Entry<Integer, Double> entry :((MultiNumericStorageItem)storageItem).getValue().entrySet()){     
        executeSimpleStatement(statement, entry.getKey(), entry.getValue(), storageItem.getId());
      }  
    }     
  }

  
  @Override
  protected boolean executeIsExtensionIndexExist(PreparedStatement statement, Long mapSampleId, Object index) throws SQLException{
    boolean exist = false;
    // A non-Integer index is logged and reported as absent. Keys taken from
    // MultiNumericStorageItem maps in this class are Integer, so only other callers can reach the
    // else branch.
    if(index instanceof Integer){
    statement.setLong(1, mapSampleId);  
    statement.setInt(2, Integer.parseInt(index.toString()));
    
    ResultSet rs = statement.executeQuery();
    
    // COUNT(*) yields one row. If no row comes back, exist stays false.
    if (rs.next()) {
        int numberOfRows = rs.getInt(1);
        exist = numberOfRows > 0;
    }
    }else{
      logger.error("Index type unvalaible for NumericMapSqlStorageSet, only supported Integer");
    }
    return exist;
  }
  
  @Override
  protected void readExtensionResultSet(ResultSet resultSet, Map<Long, StorageItem> storageItemsByids) throws SQLException{
      
    // Each MapSample_Id in the result must already be a key of storageItemsByids. Rows of the same
    // sample merge into one map, and a later row with the same index overwrites the earlier value.
    while (resultSet.next()){

      Long itemId = resultSet.getLong("MapSample_Id");
      // Per JDBC, getInt and getDouble return 0 and 0.0 for SQL NULL columns rather than null.
      Integer itemIndex = resultSet.getInt(MAP_ITEM_INDEX_FIELD);
      Double itemValue = resultSet.getDouble(MAP_ITEM_VALUE_FIELD);
            
      if(storageItemsByids.get(itemId).getValue() == null){
        storageItemsByids.get(itemId).setValue(new HashMap<Object, Object>());
      }
      ((MultiNumericStorageItem)storageItemsByids.get(itemId)).getValue().put(itemIndex, itemValue);
                
    }
  }
  
  /**
   * The parameters are value, sample id, index. For example, index 2, value 4.0 and sample 9 bind
   * 4.0, 9, 2, which fits both the INSERT column order and the UPDATE's SET/WHERE order.
   */
  private void executeSimpleStatement(PreparedStatement statement, Integer index, Double value, Long mapSampleId) throws SQLException{
    statement.setDouble(1, value);
    statement.setLong(2, mapSampleId);  
    statement.setInt(3, index);
    
    statement.execute();
  }
  
}
