package com.zalnoren.mbs.impl.services.fim.jsonrpc.data;

import com.zalnoren.mbs.services.fim.jsonrpc.FunctionalItemRemoteConstants;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.util.Map;

/**
 * Wraps functional item metadata in a suitable form for data marshalling.
 */
public class FunctionalItemMetadata extends GenericMetaData
{
    /**
     * Creates a metadata wrapper form specified metadata source.
     *
     * @param objectClass        the item's object class
     * @param md                 the origin metadata object
     * @param properties         the property metadata
     * @param operations         the operation metadata
     * @param eventableOperations the eventable operation metadata
     */
    public FunctionalItemMetadata(String objectClass, ItemMetadata md, TypeMetaData[] properties,
                           TypeMetaData[] operations, TypeMetaData[] eventableOperations)
    {
        // These three keys are written even when their values are null; only the optional entries
        // below are filtered.
        put("name", md.getName());
        put("objectClass", objectClass);
        put(MetadataConstants.VERSION, md.getVersion());

        String description = md.getDescription();
        if(description != null)
        {
            put(FunctionalItemRemoteConstants.INFO_DESCRIPTION, description);
        }
        
        // Empty arrays are treated like null and omitted, so a consumer sees no key rather than an
        // empty list.
        if (properties != null && properties.length > 0)
        {
            put(FunctionalItemRemoteConstants.INFO_PROPERTIES, properties);
        }

        if (operations != null && operations.length > 0)
        {
            put(FunctionalItemRemoteConstants.INFO_OPERATIONS, operations);
        }

        if (eventableOperations != null && eventableOperations.length > 0)
        {
            put(FunctionalItemRemoteConstants.INFO_EVENTABLE_OPERATIONS, eventableOperations);
        }

        //metadata attributes
        Map<String,String> attributes = md.getAttributes();
        // getAttributes() is dereferenced without a null check, so a null return here throws
        // NullPointerException.
        if (!attributes.isEmpty())
        {
            put(FunctionalItemRemoteConstants.INFO_ATTRIBUTES, attributes);
        }
    }

}
