package com.zalnoren.mbs.impl.services.fim.jsonrpc.data;

import com.zalnoren.mbs.services.fim.jsonrpc.FunctionalItemRemoteConstants;

import java.util.HashMap;

/**
 * Wraps array of instances and references arrays in a suitable form for data marshalling.
 */
public class FunctionalItemSet extends HashMap<String, Object>
{
    /**
     * Creates a set form the specified data source.
     *
     * @param items      the items info
     * @param references the references
     */
    public FunctionalItemSet(FunctionalItemInfo[] items, FunctionalItemInfo[] references)
    {
        //set capacity of the map to the possible maximum,
        //so there will be no resizing while adding elements
        super(references != null ? 2 : 1);

        // Items are stored even when null; the references key exists only for a non-null array,
        // which keeps the map within the capacity chosen above.
        put(FunctionalItemRemoteConstants.SET_ITEMS, items);
        if (references != null)
        {
            put(FunctionalItemRemoteConstants.SET_REFERENCES, references);
        }
    }
}
