/*
 * Holds the string keys used by the item instruction builders: handler UIDs passed to each
 * builder's constructor, and argument and output names given to the constant, variable,
 * instruction and outputRef calls, some of them also listed as required arguments.
 */
package com.zalnoren.mbs.services.automation.handler.item;

import org.osgi.annotation.versioning.ProviderType;

/** <p> Constants corresponding to Item service instruction handlers. </p>
 * 
 */
@ProviderType
public interface ItemConstants {

    //
    // HANDLER UIDS
    //

    public static final String ITEM_PROPERTY_TRIGGER_UID = "trigger.ItemPropertyChanged";

    /**
     * The get and set actions both require ITEM_PROPERTY_NAME, and only the set action also
     * requires ITEM_PROPERTY_VALUE.
     */
    public static final String ITEM_GET_PROPERTY_ACTION_UID = "action.ItemGetProperty";
    public static final String ITEM_SET_PROPERTY_ACTION_UID = "action.ItemSetProperty";

    public static final String ITEM_OPERATION_TRIGGER_UID = "trigger.ItemOperationExecuted";

    public static final String ITEM_OPERATION_ACTION_UID = "action.ItemInvokeOperation";

    //
    // SERVICE PROPERTIES
    //

    public static final String ITEM_UID     = "uid";
    public static final String ITEM_NAME    = "name";
    public static final String ITEM_TAGS    = "tags";
    public static final String ITEM_OBJECT_CLASS = "objectClass";
    public static final String ITEM_ATTRIBUTES = "attributes";

    //
    // ACTION - INVOKE ITEM OPERATION
    //

    public static final String ARGUMENTS = "arguments";

    //
    // PROPERTY TRIGGER/ACTIONS
    //

    public static final String ITEM_PROPERTY_NAME = "propertyName";
    /**
     * The same key is the set action's input and the get action's output.
     */
    public static final String ITEM_PROPERTY_VALUE = "value";
    /**
     * Read only as outputs, through the property-changed trigger's newValueOutput and
     * oldValueOutput.
     */
    public static final String ITEM_PROPERTY_VALUE_NEW = "newValue";
    public static final String ITEM_PROPERTY_VALUE_OLD = "oldValue";

    //
    // TRIGGER/ACTION OPERATION
    //
    public static final String ITEM_OPERATION_NAME = "operationName";
    public static final String ITEM_OPERATION_RESULT = "result";

}
