/*
 * Collects the Domovea-side string keys: functional item event topics with their property names
 * and values, then the group property keys and the topics published under com/welvera/domovea.
 * Interface fields are implicitly public, static and final.
 */
package com.welvera.domovea.txa100.handler.constants;

/**
 * Contains various constants for Domovea to Txa100 communication.
 * 
 */
public interface DomoveaToTxa100Constants {

    /**
     * The operation-name key and the operation strings follow; "create" and "remove" are lower
     * case but CHILD_ADDED and CHILD_REMOVED are upper case, so exact string matches must keep
     * each case.
     */
    public static final String DOMOVEA_FI_OPERATIONEXECUTED_EVENT = "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED";
    public static final String DOMOVEA_FI_OPERATIONEXECUTED_OPERATIONNAME_PROPERTY = "operation.name";
    public static final String DOMOVEA_FI_OPERATIONEXECUTED_CREATE_PROPERTY = "create";
    public static final String DOMOVEA_FI_OPERATIONEXECUTED_REMOVE_PROPERTY = "remove";
    public static final String DOMOVEA_FI_OPERATIONEXECUTED_CHILDADDED_PROPERTY = "CHILD_ADDED";
    public static final String DOMOVEA_FI_OPERATIONEXECUTED_CHILDADDEDORREMOVED_PARENTUID_VALUE = "PARENT_UID";
    public static final String DOMOVEA_FI_OPERATIONEXECUTED_CHILDADDEDORREMOVED_CHILDUID_VALUE = "CHILD_UID";
    /**
     * Same string as TXA100_DEVICE_ID_PROPERTY in Txa100ToDomoveaEvents, so both directions use
     * one key for the device id.
     */
    public static final String DOMOVEA_DEVICEID_PROPERTY = "deviceId";
    public static final String DOMOVEA_FI_OPERATIONEXECUTED_CHILDREMOVED_PROPERTY = "CHILD_REMOVED";

    /**
     * property.name names the changed property, of which itemName and itemDescription are defined
     * here; the old and new values sit under separate keys.
     */
    public static final String DOMOVEA_FI_PROPERTYCHANGED_EVENT = "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED";
    public static final String DOMOVEA_FI_PROPERTYCHANGED_PROPERTY_PROPERTY = "property.name";
    public static final String DOMOVEA_FI_PROPERTYCHANGED_NAME_VALUE = "itemName";
    public static final String DOMOVEA_FI_PROPERTYCHANGED_DESCRIPTION_VALUE = "itemDescription";
    public static final String DOMOVEA_FI_PROPERTYCHANGED_OLDVALUE_PROPERTY = "property.value.old";
    public static final String DOMOVEA_FI_PROPERTYCHANGED_NEWVALUE_PROPERTY = "property.value.new";

    /**
     * Same strings as TXA100_GROUP_TXA100_ID_PROPERTY and TXA100_GROUP_ORIGINAL_ID_PROPERTY, so a
     * group's ids keep the same keys in both directions.
     */
    public static final String DOMOVEA_GROUP_TXA100_ID_PROPERTY = "groupId";
    public static final String DOMOVEA_GROUP_ORIGINAL_ID_PROPERTY = "originalId";

    /**
     * Topics in the "com/welvera/domovea/" tree, kept apart from the "com/welvera/txa100/" tree used
     * for events going the other way.
     */
    public static final String DOMOVEA_GROUP_ADDED_TOPIC = "com/welvera/domovea/group/ADDED";
    public static final String DOMOVEA_GROUP_UPDATED_TOPIC = "com/welvera/domovea/group/UPDATED";
    public static final String DOMOVEA_GROUP_REMOVED_TOPIC = "com/welvera/domovea/group/REMOVED";
    public static final String DOMOVEA_GROUP_DEVICE_ADDED_TOPIC = "com/welvera/domovea/group/device/ADDED";
    public static final String DOMOVEA_GROUP_DEVICE_REMOVED_TOPIC = "com/welvera/domovea/group/device/REMOVED";
    /**
     * Device topics use CREATED, while the matching Txa100 device topic uses ADDED.
     */
    public static final String DOMOVEA_DEVICE_CREATED_TOPIC = "com/welvera/domovea/device/CREATED";
    public static final String DOMOVEA_DEVICE_UPDATED_TOPIC = "com/welvera/domovea/device/UPDATED";
    public static final String DOMOVEA_DEVICE_REMOVED_TOPIC = "com/welvera/domovea/device/REMOVED";
}
