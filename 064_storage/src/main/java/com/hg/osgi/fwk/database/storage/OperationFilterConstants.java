package com.hg.osgi.fwk.database.storage;

/**
 * String keys for the criterion map passed to StorageSet.get and StorageSet.remove; callers put
 * one of these as key with its parameter as value.
 */
public class OperationFilterConstants {
	private OperationFilterConstants(){}
	
	// All the samples after this DateTime
	public static final String AFTER_BEGIN_DATE	= "AfterBeginDate";
	// All the samples before this DateTime
	public static final String BEFORE_BEGIN_DATE= "BeforeBeginDate";
	
	// All the samples after this DateTime
	public static final String AFTER_END_DATE	= "AfterEndDate";
	// All the samples before this DateTime
	public static final String BEFORE_END_DATE	= "BeforeEndDate";
	
	// The sample by its Id
	public static final String BY_ID 			= "ById";
	/**
	 * Selects the samples belonging to the given StorageSet id.
	 */
	public static final String BY_STORAGESET_ID	= "ByStorageSetId";
	
	// Just the remaining N (specified by the passed parameter) oldest samples
	public static final String OLDEST_ITEMS 	= "OldestItems";
}
