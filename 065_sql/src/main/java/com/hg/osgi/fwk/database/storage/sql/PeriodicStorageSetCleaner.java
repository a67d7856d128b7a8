/*
 * Runs on each timer tick over a shared list of registered storage sets. First it deletes, in one
 * SQL transaction, every listed SQL storage set whose configuration is marked for deletion, then
 * drops those sets from the list. Then, for each remaining set, it removes items older than the
 * allowed period and trims sets holding more than the allowed number of items. The list is read
 * and changed only in synchronized methods, so registration cannot interleave with a cleaning
 * pass.
 */
package com.hg.osgi.fwk.database.storage.sql;

import com.hg.osgi.fwk.database.storage.StorageSet;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.sql.utils.SqlDBUtils;
import com.zalnoren.util.timer.TimerListener;

import java.security.InvalidParameterException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement some periodic cleaning for the registered storage sets.
 * By default it allows to clean storages using periodic mechanisms like:
 * <ul>
 * <li>the number of items</li>
 * <li>the maximum storage period</li>
 * </ul>
 * It is triggered as a {@link TimerListener}.
 */
public class PeriodicStorageSetCleaner implements TimerListener {

  Logger logger = LoggerFactory.getLogger(this.getClass());

  /**
   * Dedicated SQL table field to find field using a storage set ID, i.e. field
   * for foreign key of StorageSet Id value.
   * Not to be confused with {@value #STORAGESET_ID_PRIMARY_KEY_FIELD_NAME}
   */
  protected static final String STORAGESET_ID_FIELD_NAME = "StorageSet_Id";
  /**
   * Dedicated SQL table field to find field using the Id and StorageSet has the table primary key
   * Not to be confused with {@value #STORAGESET_ID_FIELD_NAME}
   */
  protected static final String STORAGESET_ID_PRIMARY_KEY_FIELD_NAME = "Id";
  
  /**
   * An ArrayList, so a set added twice is cleaned twice per tick and must be removed twice.
   */
  List<StorageSet> storageSet = new ArrayList<>();

  private long maxStoragePeriod;
  private int maxNumberOfItems;
  private int numberOfItemsToRemove;
  private SqlDataSource sqlDataSource;
  
  /**
   * maxStoragePeriod is in milliseconds, since it is subtracted from the current DateTime. The
   * other two values act as a global cap and a batch size that each storage set's own
   * configuration can only lower.
   */
  public PeriodicStorageSetCleaner(long maxStoragePeriod, int maxNumberOfItems, int numberOfItemsToRemove, SqlDataSource sqlDataSource){
    this.maxStoragePeriod = maxStoragePeriod;
    this.maxNumberOfItems = maxNumberOfItems;
    this.numberOfItemsToRemove = numberOfItemsToRemove;
    this.sqlDataSource = sqlDataSource;
  }

  public long getMaxStoragePeriod() {
    return maxStoragePeriod;
  }

  public void setMaxStoragePeriod(long maxStoragePeriod) {
    this.maxStoragePeriod = maxStoragePeriod;
  }

  public int getMaxNumberOfItems() {
    return maxNumberOfItems;
  }

  public void setMaxNumberOfItems(int maxNumberOfItems) {
    this.maxNumberOfItems = maxNumberOfItems;
  }

  public int getNumberOfItemsToRemove() {
    return numberOfItemsToRemove;
  }

  public void setNumberOfItemsToRemove(int numberOfItemsToRemove) {
    this.numberOfItemsToRemove = numberOfItemsToRemove;
  }

  public synchronized void addStorageSet(StorageSet storageSet){
    if(storageSet == null){
      logger.error("Can not add a null storage set.");
      throw new InvalidParameterException();
    }else{
      this.storageSet.add(storageSet);  
    }
  }
  
  public synchronized void removeStorageSet(StorageSet storageSet){
    if(storageSet == null){
      logger.error("Can not remove a null storage set.");
      throw new InvalidParameterException();
    }else{
      // List.remove drops only the first element equal to the argument; an unregistered set is
      // silently ignored.
      this.storageSet.remove(storageSet);  
    }
  }
  
  private synchronized void cleanStorageSet(){
    logger.debug("Cleans the different storage set.");
    // Each set is handled in its own try block, so one StorageException is logged and the
    // remaining sets are still cleaned. The age-based removal runs first, so the item count
    // checked afterwards already excludes expired items.
    for (StorageSet sSet : storageSet){
      try{
        cleanBeforeMaxPeriod(sSet);
        cleanMaxNumberOfItems(sSet);
      }catch(StorageException e){
        logger.error("The periodic clean operation failed on storage set with id=" + sSet.getId(), e);
      }     
    }
  }

  /**
   * If the system date is not consistent some items may not be removed.
   * The calculated remove date (based on DateTime.now()) would be in the past and would be older than the
   * storage items date. Please ensure that the system date is proper.
   * @param storageSet
   * @throws StorageException
   */
  private void cleanBeforeMaxPeriod(StorageSet storageSet) throws StorageException{
    // find the correct max period
    long maxPeriod = maxStoragePeriod;
    // Example: global period 86400000 ms. A due time of 3600000 is smaller and is used. A due time
    // of 172800000 is larger and the global value is kept. A null due time also keeps the global
    // value, and 0 skips age cleaning.
    if(storageSet.getConfiguration().getDueTime() != null){
      if(storageSet.getConfiguration().getDueTime() == 0){
        // a due time of 0 disables the period based cleaning
        return;
      }else if(storageSet.getConfiguration().getDueTime() < maxStoragePeriod){
        logger.debug("Use the storage set max period: {0} ms.", storageSet.getConfiguration().getDueTime());
        maxPeriod = storageSet.getConfiguration().getDueTime();   
      }
    }
    
    DateTime removeBefore = DateTime.now().minus(maxPeriod);
    
    Map<String, Object> dateFilter = new HashMap<String, Object>();
    // Only the filter key and the cutoff are set here. How BeforeBeginDate is matched against
    // items is up to the storage set's remove implementation.
    dateFilter.put("BeforeBeginDate", removeBefore);    
    logger.debug("Remove for storage set: {0}, items older than: {1}.", storageSet.getId(), removeBefore);
    storageSet.remove(dateFilter);
  }
  
  private void cleanMaxNumberOfItems(StorageSet storageSet) throws StorageException{
    // find the correct max items
    int maxItems = maxNumberOfItems;
    // Example: global cap 1000, set maximum 500, so the limit is 500. A set maximum of 2000 is
    // ignored and 1000 stays the limit.
    if((storageSet.getConfiguration().getMaximumSize() != null) && (storageSet.getConfiguration().getMaximumSize() < maxNumberOfItems)){
      logger.debug("Use the storage max number of items: {0}.", storageSet.getConfiguration().getMaximumSize());
      maxItems = storageSet.getConfiguration().getMaximumSize();
    }
    
    // Only one remove with the fixed batch size is issued per tick. A set far over its limit
    // shrinks by at most numberOfItemsToRemove each pass, depending on how the storage set applies
    // the OldestItems filter.
    if(storageSet.getNumberOfItems() > maxItems){
      Map<String, Object> oldestFilter = new HashMap<String, Object>();
      oldestFilter.put("OldestItems", numberOfItemsToRemove);
      logger.debug("Remove {0} items from storage set: {1}, because there are more than {2} items.", numberOfItemsToRemove, storageSet.getId(), maxItems);
      storageSet.remove(oldestFilter);
    }
  }

  @Override
  public void timer(int timerId) {
    // Marked sets are deleted and dropped from the list before the cleaning pass, so the pass
    // never runs age or size removals against sets whose tables were just emptied.
    clearStorageSet();
    cleanStorageSet();
  }

  public void clearStorageSet(){
    logger.debug("[PeriodicStorageSetCleaner] clearStorageSetInternal clear the different storage set stacked as to delete.");
    try{
      // The list of sets to delete is taken as a snapshot under the lock. Sets flagged after this
      // point wait for the next tick.
      List<StorageSet> storageToDelete = getStorageSetToDelete();
      clearStorageSetInternal(storageToDelete);
    }catch(StorageException e){
      logger.error("[PeriodicStorageSetCleaner] clearStorageSetInternal StorageException", e);
    }
  }
  
  private synchronized void clearStorageSetInternal(List<StorageSet> storageSet) throws StorageException{
    if((sqlDataSource == null) || (storageSet == null) || (storageSet.isEmpty())){
      return;
    }
    
    Connection sqlConnection = null;
    
    sqlConnection = this.sqlDataSource.getConnection();
    if(sqlConnection == null){
      // Thrown before the try block, so no rollback or close is attempted. clearStorageSet catches
      // and logs it, and the sets stay listed for a retry.
      throw (new StorageException("No connection available."));
    }
    try{
      // With auto-commit off, all the deletes below commit together or roll back together.
      SqlDBUtils.setConnectionNonAutoCommit(sqlConnection);
      
      // delete the content of each storage set data table, then StorageSetExtension and StorageSet content
      Map<String, List<Integer>> storageIdsByTablename = getStorageIdsByTablename(storageSet);
      
      // Example: sets 3 and 7 on NumericalSample and set 5 on MapSample give "DELETE ...
      // NumericalSample WHERE StorageSet_Id IN (3,7)" and one MapSample delete. Data rows go
      // before the StorageSet rows they reference.
      for (Map.Entry<String, List<Integer>> entry : storageIdsByTablename.entrySet()){
        if((entry.getValue() != null) && (!entry.getValue().isEmpty())){
          String request = SqlDBUtils.buildDeleteRequestClauseIn(entry.getKey(), STORAGESET_ID_FIELD_NAME, entry.getValue());
          logSqlRequest(request);
          SqlDBUtils.executeBasicSqlRequestIntoTransaction(sqlConnection, request, null, null );
        }        
      }
      
      // StorageSetExtension rows are keyed by the StorageSet_Id foreign key and are removed before
      // the StorageSet rows themselves. SqlDataSource turns on SQLite foreign key checks for each
      // connection, so parent rows cannot go first.
      String reqDeleteStorageSetExtensionTable = SqlDBUtils.buildDeleteRequestClauseIn("StorageSetExtension", STORAGESET_ID_FIELD_NAME, getStorageIds(storageSet));
      logSqlRequest(reqDeleteStorageSetExtensionTable);
      SqlDBUtils.executeBasicSqlRequestIntoTransaction(sqlConnection, reqDeleteStorageSetExtensionTable, null, null );
      
      String reqDeleteStorageSetTable = SqlDBUtils.buildDeleteRequestClauseIn("StorageSet", STORAGESET_ID_PRIMARY_KEY_FIELD_NAME, getStorageIds(storageSet));
      logSqlRequest(reqDeleteStorageSetTable);
      SqlDBUtils.executeBasicSqlRequestIntoTransaction(sqlConnection, reqDeleteStorageSetTable, null, null );
      
      SqlDBUtils.commit(sqlConnection);
      
      // The sets leave the shared list only after a successful commit. After a rollback they stay
      // registered and are tried again on the next tick while they remain marked for deletion.
      this.storageSet.removeAll(storageSet);
    }catch(StorageException e){
      logger.error("[PeriodicStorageSetCleaner] clearStorageSetInternal StorageException", e);
      SqlDBUtils.rollback(sqlConnection);
    }finally{
      SqlDBUtils.closeConnection(sqlConnection);
    }
  }
  
  private void logSqlRequest(String request){
    logger.debug("[PeriodicStorageSetCleaner] clearStorageSetInternal execute sql request : {0}.", request);
  }
  
  /**
   * Groups set ids by data table so that each table gets one DELETE with an IN list instead of one
   * statement per set.
   */
  private Map<String,List<Integer>> getStorageIdsByTablename(List<StorageSet> storageSetsToDelete){
    Map<String, List<Integer>> result = new HashMap<String, List<Integer>>();
    for (StorageSet ss : storageSetsToDelete){
      if (ss instanceof AbstractSqlStorageSet){
        String tableName = ((AbstractSqlStorageSet)ss).getTableName();
        if(!result.containsKey(tableName)){
          result.put(tableName, new ArrayList<Integer>());
        }
        result.get(tableName).add(ss.getId());
      }
    }
    return result;
  }
  
  /**
   * Ids are kept in list order without removing duplicates.
   */
  private List<Integer> getStorageIds(List<StorageSet> storageSetsToDelete ){
    List<Integer> result = new ArrayList<Integer>();
    for (StorageSet ss : storageSetsToDelete){
      result.add(ss.getId());
    }
    return result;
  }
  
  private synchronized List<StorageSet> getStorageSetToDelete(){
    List<StorageSet> result = new ArrayList<StorageSet>();
    for (StorageSet ss : storageSet){
      // Only sets that are both marked for deletion and SQL-backed are chosen, so every set handed
      // to clearStorageSetInternal has a table name.
      if(ss.getConfiguration().isToDelete() && (ss instanceof AbstractSqlStorageSet)){
        result.add(ss);
      }
    }
    return result;
  }
}
