package com.zalnoren.mbs.services.fim.jsonrpc;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Defines constants used by {@link FunctionalItemRemoteService}.
 */
@ProviderType
public interface FunctionalItemRemoteConstants
{
    //functional item info constants
    /**
     * Holds the version of the item.
     */
    String INFO_VERSION = "version";//String

    /**
     * Holds the registration attributes of the item.
     */
    String INFO_REG_ATTRIBUTES = "attributes";//Map<String, ?>

    /**
     * Holds the current item properties.
     */
    String INFO_PROPERTIES = "properties";//Map<String, ?>

    /**
     * Holds the available item operations.
     */
    String INFO_OPERATIONS = "operations";

    /**
     * Holds the available item eventable operations.
     */
    String INFO_EVENTABLE_OPERATIONS = "eventableOperations";

    /**
     * Holds the single functional item object.
     */
    String OBJECT_ITEM = "item";

    /**
     * Holds array of related functional items information.
     */
    String OBJECT_REFERENCES = "references";

    /**
     * The parameter operation name.
     *
     * @see FunctionalItemRemoteService
     */
    String OPERATION_NAME = "name";

    /**
     * The operation materials.
     *
     * @see FunctionalItemRemoteService
     */
    String OPERATION_ARGUMENTS = "arguments";

    /**
     * The constant defines type's metadata
     */
    String INFO_METADATA = "metadata";

    /**
     * Holds functional items information.
     */
    String SET_ITEMS = "items";

    /**
     * Holds related functional items information.
     */
    String SET_REFERENCES = "references";

    /**
     * The operation description(if present)
     */
    String INFO_DESCRIPTION = "description";

    /**
     * The operation's asynchronous status property(only if the operation is asynchronous)
     */
    @Deprecated
    String ASYNC_STATUS = "asyncStatusPropertyName";

    /**
     * The attributes property found in functional item creation metadata
     */
    String INFO_ATTRIBUTES = "attributes";

}
