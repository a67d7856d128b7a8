/*
 * Shared string constants for functional item CUs: a base type name, a dotted prefix for building
 * subtypes from it, and keys whose leading dot marks them as suffixes.
 */
package com.zalnoren.mprm.gateway.fim.cu.common;

public interface FunctionalItemCUConstants {
	
	String SUPER_CU_TYPE		                    = "mprm.osgi.fi";
	/**
	 * Appending the dot means subtype names come out as "mprm.osgi.fi." followed by the subtype.
	 */
	String FUNCTIONAL_ITEM_CU_TYPE_PREFIX	        = SUPER_CU_TYPE + "."; 
	
	
	String PROPERTY_SETTER_PREFIX = "$set.";
	
	String SV_ATTRIBUTES = "attributes";
	
	String SV_MAIN_OBJECT_CLASS = ".mainObjectClass";
    
    String SV_OBJECT_CLASS = ".interfaces";
    
    String SV_DISPLAY_NAME = ".displayName";
    
    String SV_OPERATION_EXECUTED       = ".operationExecuted";
    
    String SV_UNREGISTERING = ".unregistering";
    
    String METATYPE_NAME_PREFIX = "FIM"; 
}
