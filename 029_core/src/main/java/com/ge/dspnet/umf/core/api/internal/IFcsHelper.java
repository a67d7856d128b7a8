package com.ge.dspnet.umf.core.api.internal;

import com.ge.dspnet.umf.core.api.CoreException;

import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

/**
 * Interface for the FCS Helper utility used to create and parse FCS Configuration messages
 *
 */
public interface IFcsHelper {

	/*
	 * --- Specific properties for fcs registration and configuration
	 */
	public static final String PROPKEY_REGISTRATION_UMF_ID = "fcs.registration.umfId";
	/**
	 * Properties keys read for FCS registration. Changing them breaks existing property files.
	 */
	public static final String PROPKEY_REGISTRATION_TEMPLATE_PATH = "fcs.registration.template.path";
	public static final String PROPKEY_REGISTRATION_FRIENDLY_NAME = "fcs.registration.friendly.name";
	
	/** default value if no templatepath exists **/
	public static final String DEFAULT_REGISTRATION_TEMPLATE_PATH = "default";
	
	/**
	 * The dot is part of the constant, so append it directly to a base name, for example "x" +
	 * ".cfg".
	 */
	public static final String CONFIGURATION_FILE_EXTENTION = ".cfg";		

	/**
	 * Extracts the properties from a FCS message
	 * @param message
	 * @return
	 */
	Properties getFcsPropertiesFromMessage(Object message) throws CoreException;
	
	/**
	 * Creates a new FCS message containing the configuration file 
	 * @param fcsEndpointId
	 * @param operationType
	 * @param filePath
	 * @param properties
	 * @return
	 * @throws CoreException 
	 */	
	Object getConfigurationMessage(UUID fcsEndpointId, FcsConfigOperationType operationType, Path filePath, Properties properties) throws CoreException;
	
	/**
	 * Creates a new FCS message containing the configuration data
	 * @param fcsEndpointId
	 * @param operationType
	 * @param filename
	 * @param data
	 * @param properties
	 * @return
	 */
	Object getConfigurationMessage(UUID fcsEndpointId, FcsConfigOperationType operationType, Path filename, byte[] data, Properties properties) throws CoreException;
	
}
