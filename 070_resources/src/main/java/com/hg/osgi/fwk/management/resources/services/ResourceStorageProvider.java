package com.hg.osgi.fwk.management.resources.services;

import com.hg.osgi.fwk.management.resources.enums.ResourceType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Backend for one storage type, working on file names relative to its own folder.
 */
public interface ResourceStorageProvider {

	/**
	 * Getting a specified resource file and return it has a file to download on client side easily
	 * @param fileName the required resource file name
	 * @return the required resource as a flat file
	 */
	File getResource(String fileName);

	/**
	 * Store resource file
	 * @param resourceInputStream the property file stream to save
	 * @param resourceType the resource type
	 * @param extension the file extension
	 * @return store reference value
	 */
	String storeResource(InputStream resourceInputStream, ResourceType resourceType, String extension);

	/**
	 * delete local stored file
	 * @param fileName the resource file name
	 * @throws IOException when an I/O error occurs
	 */
	void removeResource(String fileName) throws IOException;
	
	/**
	 * 
	 * @return the path of this storage
	 */
	String getResourceFolder();

	/**
	 * Clear all resources stored in this storage service
	 */
	void clearResources();

}
