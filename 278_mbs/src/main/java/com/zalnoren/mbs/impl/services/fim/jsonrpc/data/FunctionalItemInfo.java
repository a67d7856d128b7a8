package com.zalnoren.mbs.impl.services.fim.jsonrpc.data;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.jsonrpc.FunctionalItemRemoteConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps and converts functional item information in a suitable form for data marshalling,
 * includes functional item metadata.
 */
public class FunctionalItemInfo extends HashMap<String, Object>
{
    /**
     * Creates a functional item info wrapper form the specified data source.
     *
     * @param item       the functional item
     * @param properties the item properties
     */
    public FunctionalItemInfo(FunctionalItem item, Map<String, Object> properties)
    {
        //set capacity of the map to the possible maximum,
        //so there will be no resizing while adding elements
        super(7);

        // The uid is stored unconditionally, so a null UID still yields a "uid" key; the other
        // entries below are dropped when null so marshalled maps omit absent fields.
        put("uid", item.getUID());
        putNonNullValue("objectClass", item.getObjectClass());
        putNonNullValue("name", item.getName());
        putNonNullValue("tags", item.getTags());
        putNonNullValue(FunctionalItemRemoteConstants.INFO_PROPERTIES, properties);
        Map<String, ?> attributes = item.getAttributes();
        // An empty attribute map is left out as well as a null one, so the "attributes" key
        // appears only when there is at least one entry.
        if (attributes != null && !attributes.isEmpty())
        {
            put(FunctionalItemRemoteConstants.INFO_ATTRIBUTES, attributes);
        }
    }

    /**
     * Skips null values so the key is absent rather than mapped to null.
     */
    private void putNonNullValue(final String key, final Object value)
    {
        if (value == null)
        {
            return;
        }

        put(key, value);
    }
}
