/*
 * Builds and parses item creation metadata types of the form prefix, class name, colon, factory
 * UID, using constants inherited from MetaDataConstants. Both parsers begin their colon search
 * just past the prefix.
 */
package com.zalnoren.mprm.gateway.fim.cu.common;

public class MetaDataUtils 
	implements MetaDataConstants
{
	public static final String getItemCreationMetadataType(String className, String factoryUID) {
        return ITEM_CREATION_METADATA_PREFIX + className +
        	ITEM_CREATION_METADATA_DELIMETER + factoryUID; 
    }
    
    /**
     * Assumes the prefix is present and splits at the first colon after it, so a UID may itself
     * hold colons: "…item.java.lang.String:factory:uid:0" gives "java.lang.String" and
     * "factory:uid:0". With no colon, indexOf returns -1 and substring throws.
     */
    public static final CreationMetaDataDescriptor splitItemCreationMetadataType(String type) {
        
        int startIndex = ITEM_CREATION_METADATA_PREFIX.length();
        
        int index = type.indexOf(ITEM_CREATION_METADATA_DELIMETER, startIndex);
        
        String className = type.substring(startIndex, index);
        
        String factoryUID = type.substring(index + 1);
        
        return new CreationMetaDataDescriptor(className, factoryUID);
    }
    
    /**
     * Uses the same colon search as splitItemCreationMetadataType, but returns null instead of
     * throwing when no delimiter follows the prefix.
     */
    public static final String getFactoryUID(String type) {
    
        int startIndex = ITEM_CREATION_METADATA_PREFIX.length();
        
        int index = type.indexOf(ITEM_CREATION_METADATA_DELIMETER, startIndex);
        
        return (index >= 0) ? type.substring(index + 1) : null;
    }
    
    
    /**
     * Round-trips a type whose factory UID contains colons and prints the resulting descriptor.
     */
    public static void main(String[] args) {
        
        String s = MetaDataUtils.getItemCreationMetadataType(String.class.getName(), "factory:uid:0");
        
        System.out.println(MetaDataUtils.splitItemCreationMetadataType(s));
    }

}
