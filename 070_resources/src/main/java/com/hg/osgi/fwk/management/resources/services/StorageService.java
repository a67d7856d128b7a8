package com.hg.osgi.fwk.management.resources.services;

import com.hg.osgi.fwk.management.resources.enums.ResourceType;
import com.hg.osgi.fwk.management.resources.enums.StorageType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Dispatches each operation to the storage backend chosen by the storage type argument.
 */
public interface StorageService {

	/**
	 * Get a specified resource file within a storage type and return it has a file to download on client side easily
	 * @param storageType the storage type
	 * @param uid the uid to retrieve the right path related to the storage service (to retrieve the path of the resource)
	 * @return the required resource as a flat file
	 */
	File getResource(StorageType storageType, String uid);

	/**
	 * Store resource file
	 * @param storageType the storage type
	 * @param resourceInputStream the property file stream to save
	 * @param resourceType the resource type
	 * @param fileName the file name
	 * @return new reference of the stored resource
	 */
	String storeResource(StorageType storageType, InputStream resourceInputStream, ResourceType resourceType, String fileName);

	/**
	 * delete local stored file
	 * @param storageType the storage type
	 * @param fileName the resource name 
	 */
	void removeResource(StorageType storageType, String fileName) throws IOException;

	/**
	 * Clear all resources
	 * @param storageType the storage type
	 */
	void clearResources(StorageType storageType);

	/**
	 * Return the resources folder for the storage type 
	 * @param storageType the storage type
	 * @return path of the resources
	 */
	String getResourceFolder(StorageType storageType);

}
