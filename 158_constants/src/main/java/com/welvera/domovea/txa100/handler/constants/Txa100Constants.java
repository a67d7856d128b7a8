package com.welvera.domovea.txa100.handler.constants;

/**
 * Contains various constants for Txa100 specific data.
 * 
 */
public class Txa100Constants {

    /**
     * Parent ID given to a root group, which has no parent.
     */
    public static final int TXA100_ROOT_GROUP_PARENT_ID = -1;
    /**
     * Prefixes of event property keys; a full key is a prefix followed by a sub-key.
     */
    public static final String EVENT_PROPERTY_METADATA_BEGINNING = "MetadataProperties.";
    public static final String EVENT_PROPERTY_GROUPADDRESSES_BEGINNING = "GroupAddresses.";
    
    /**
     * Private constructor
     */
    private Txa100Constants() {
        // Constants holder, don't instantiate me!
    }
}
