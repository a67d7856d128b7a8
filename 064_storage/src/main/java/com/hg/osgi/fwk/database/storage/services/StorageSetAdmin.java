package com.hg.osgi.fwk.database.storage.services;

import com.hg.osgi.fwk.database.storage.StorageSet;
import com.hg.osgi.fwk.database.storage.StorageSetConfiguration;
import com.hg.osgi.fwk.database.storage.exceptions.StorageException;

import java.util.List;

/**
 * Service contract for managing storage sets, each addressed by an integer id. Every data
 * operation declares StorageException, while close, getDatabasePath, resetDatabase and initialize
 * declare no checked exception, so callers of those cannot catch a StorageException from them.
 */
public interface StorageSetAdmin 
{
	/***************************************
	 * Clean up resources
	 **************************************/
	public void close ();

	/***************************************
	 * Create the given storage set based on the given
	 * configuration
	 * 
	 * @param 		config		The storage set configuration
	 * 
	 * @return		The created storage set
	 * 
	 * @throws 		StorageException	If creating of the storage set fails
	 **************************************/
	public StorageSet create (StorageSetConfiguration config) throws StorageException;

	/***************************************
	 * Deletes an existing storage set
	 * 
	 * @param 		id		The id of the storage set to delete
	 * 
	 * @throws		StorageException	If deleting of the storage set fails
	 **************************************/
	public void delete (int id) throws StorageException;

	/***************************************
	 * Flush all in memory data back to disk
	 * 
	 * @throws 		StorageException	If flushing data back to disk fails 
	 **************************************/
	public void flush () throws StorageException;

	/***************************************
	 * Get the list of all storage sets
	 * 
	 * @return		The list of all <code>StorageSet</code>s
	 * 
	 * @throws 		StorageException	If obtaining the list of storage sets fails 
	 **************************************/
	public List<StorageSet> getAll () throws StorageException;
	
	/***************************************
	 * Retrieve the storage set for a specific id
	 * 
	 * @param 		id		The ID of the storage set 
	 * 
	 * @return		The storage set requested
	 * 
	 * @throws		StorageException	If getting the storage set fails
	 **************************************/
	public StorageSet getById (int id) throws StorageException;
	
	/***************************************
	 * Retrieve the storage set configuration for a specific id
	 * 
	 * @param 		id		The ID of the storage set 
	 * 
	 * @return		The storage set configuration stored
	 * 
	 * @throws		StorageException	If getting the configuration fails
	 **************************************/
	public StorageSetConfiguration getConfiguration (int id) throws StorageException;
	
	/***************************************
	 * Get the path to the database
	 * 
	 * @return		The path to the database
	 **************************************/
	public String getDatabasePath ();

	/***************************************
	 * Delete the complete store (ie all metadata)
	 * and restore it to factory state.
	 **************************************/
	public void resetDatabase ();

	/***************************************
	 * Initialize the database target
	 **************************************/
	public void initialize ();

	/***************************************
	 * Update an existing storage set based on the given
	 * configuration
	 * 
	 * @param 		config		The updated storage set configuration
	 * 
	 * @throws 		StorageException	If updating of the storage set fails
	 **************************************/
	public void update (StorageSetConfiguration config) throws StorageException;
}
