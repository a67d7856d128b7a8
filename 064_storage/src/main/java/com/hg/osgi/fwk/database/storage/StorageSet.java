package com.hg.osgi.fwk.database.storage;

import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.items.StorageItem;

import java.util.List;
import java.util.Map;

/**
 * Provide storage operation to perform a set of storage operation
 * onto tuples of different kind. Meta information like the sample 
 * kind, user_defined extensions are kept into a configuration entry.
 * 
 */
public interface StorageSet {
	
	/**
	 * Return the StorageSet Id
	 * @return The Id of the StorageSet.
	 */
	public int getId();

	/**
	 * Add a single sample into this StorageSet
	 * @param storageItem The sample to add.
	 * @return The sample added.
	 * @throws StorageException
	 */
	public StorageItem add(StorageItem storageItem) throws StorageException;

	/**
	 * Add many samples into the StorageSet
	 * @param storageItems The samples to add
	 * @return The samples collection added.
	 * @throws StorageException
	 */
	public List<StorageItem> add(List<StorageItem> storageItems) throws StorageException;

	/**
	 * Retrieve samples with respect to the passed criterion
	 * @param criterion HasMap, specify the kind of research
	 * <br/>The expected criterion format to be passed here is defined by the @see AbstractStorage class and OperationFilterConstants fields. 
	 * <br/>
	 * Example: criterion = new HashMap<String, Object>(); 
	 * <br/>criterion.put(OperationFilterConstants.BEFORE_BEGIN_DATE, new DateTime());
	 * @return A java.util.List<StorageItem> that fulfill the criterion, otherwise an empty collection.
	 * @throws StorageException
	 */
	public List<StorageItem> get(Map<String, Object> criterion) throws StorageException;

	/**
	 * Update an existing sample.
	 * @param storageItem The sample to update.
	 * @throws StorageException Raised if the Id is null or the sample does not exist.
	 */
	public void update(StorageItem storageItem) throws StorageException;
	/**
	 * Update many samples.
	 * If a sample update process is not successful, the whole set is canceled and StorageException is Raised.
	 * @param storageItems List of samples to update.
	 * @throws StorageException Raised if a sample to update does not exist
	 */
	public void update(List<StorageItem> storageItems) throws StorageException;

	/**
	 * Remove certain samples
	 * @param criterion HasMap, specify the kind of research
	 * <br/>The expected criterion format to be passed here is defined by the @see AbstractStorage class and OperationFilterConstants fields. 
	 * <br/>
	 * Example: criterion = new HashMap<String, Object>(); 
	 * <br/>criterion.put(OperationFilterConstants.BEFORE_BEGIN_DATE, new DateTime());
	 * @throws StorageException
	 */
	public void remove(Map<String, Object> criterion) throws StorageException;

	/**
	 * Simply clear all the samples in the set (but not the set itself)
	 * @throws StorageException Raised if items cannot be removed.
	 */
	public void clear() throws StorageException;
	
	/**
	 * Flush from cache all te samples of the Set and persist them into the database.
	 * @throws StorageException
	 */
	public void flush() throws StorageException;
	
	/**
	 * Compute the  StorageSet size
	 * @return the number of samples stored.
	 * @throws StorageException
	 */
	public int getNumberOfItems() throws StorageException;
	
	/**
	 * Return the StorageSet configuration, never null.
	 * @return the StorageSetConfiguration.
	 */
	public StorageSetConfiguration getConfiguration();
	
	/**
	 * Specify user_defined meta information about the sample set
	 * @param extensions The user_defined configuration.
	 * @throws StorageException
	 */
	public void setExtensions(Map<String, String> extensions) throws StorageException;

}
