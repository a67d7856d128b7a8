package com.ge.dspnet.umf.core.api.internal;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.impl.UmfcoreResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumeration of possible FCS configuration operation types
 */
public enum FcsConfigOperationType {
	CREATE("Create"),
	UPDATE("Update"),
	DELETE("Delete"),
	ERROR ("Error");

	private static final Logger _logger = LoggerFactory.getLogger(FcsConfigOperationType.class);
	private static final UmfcoreResources _resource = UmfcoreResources.getInstance();
	
	private String configTypeName;

	/**
	 * The display name is what toString returns and what getFcsConfigType compares against.
	 */
	FcsConfigOperationType(String typeName){
		this.configTypeName = typeName;
	}
	
	@Override
	public String toString(){
		return configTypeName;
	}
	
	/**
	 * Gets the FcsConfigType object for a given string
	 * @param typeAsString - string which holds a configuration type
	 * @return fcsConfigtype which belongs to the specified string
	 */	
	public static FcsConfigOperationType getFcsConfigType(String typeAsString){
		// Null, empty and unknown names all end in the logged CoreException. Whitespace is trimmed
		// and case is ignored, so " update " gives UPDATE.
		if((typeAsString!=null) && (typeAsString.length()>0)) {
			String typeName = typeAsString.trim();
			for (FcsConfigOperationType type : FcsConfigOperationType.values()) {
				if (typeName.equalsIgnoreCase(type.toString()))	return type;
			}
		}
		//--- throw Exception 
		String message = _resource.getString("FcsConfigType.unknownType");
		_logger.error(message);
		throw new CoreException(message);
	}

}
