/*
 * Metadata key names, each built on PREFIX, plus the delimiters used to join and split them;
 * MetaDataUtils implements this interface so it can use them unqualified.
 */
package com.zalnoren.mprm.gateway.fim.cu.common;

public interface MetaDataConstants {
    
    String PREFIX                 = "mprm.osgi.fi.mtp.";
    
    String GETTER                 = PREFIX + "getter";
    
    String SETTER                 = PREFIX + "setter";
    
    String EVENTABLE              = PREFIX + "eventable";
    
    String VERSION                = PREFIX + "version";
    
    String TYPE                   = PREFIX + "type";
    
    String NAME                   = PREFIX + "name";
    
    String ASYNC_PROPERTY         = PREFIX + "async.property";
    
    //metadata for beans    
    
    String CLASSES    = PREFIX + "classes";
    
    String INTERFACES = PREFIX + "interfaces";
    
    /**
     * Comma separating the entries of list-valued metadata.
     */
    String LIST_DELIMETER = ",";
    
    String BEAN_METADATA_PREFIX = PREFIX + "bean.";
    
    //metadata for item creation

    
    String CREATION_METADATA_PREFIX = PREFIX + "create.";    
    
    /**
     * Evaluates to "mprm.osgi.fi.mtp.create.item."; MetaDataUtils appends a class name, the colon
     * below and a factory UID to it.
     */
    String ITEM_CREATION_METADATA_PREFIX = CREATION_METADATA_PREFIX + "item.";
    
    String ITEM_CREATION_METADATA_DELIMETER = ":";
    
    
    //meta info definition fields
    
    String META_INFO_DEFINITION         = ".metaInfo";
    
    String META_INFO_VERSION            = "version";
    
    String META_INFO_FACTORY_UID        = "factoryUID";
    
    
    // no output parameter
    String NOP_NAME = "NOP";
    
    String NOP_ID  = "nop";
}
