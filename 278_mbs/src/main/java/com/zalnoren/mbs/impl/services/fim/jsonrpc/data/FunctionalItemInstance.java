package com.zalnoren.mbs.impl.services.fim.jsonrpc.data;

import com.zalnoren.mbs.services.fim.jsonrpc.FunctionalItemRemoteConstants;

import java.util.HashMap;

/**
 * Wraps a functional item instance(info and references) in a suitable form for data marshalling.
 */
public class FunctionalItemInstance extends HashMap<String, Object>
{
    /**
     * Creates an instance wrapper form the specified data source.
     *
     * @param item       the item info
     * @param references the references info
     */
    public FunctionalItemInstance(FunctionalItemInfo item, FunctionalItemInfo[] references)
    {
        //set capacity of the map to the possible maximum,
        //so there will be no resizing while adding elements
        super(references != null ? 2 : 1);

        // The item entry is always present, even if null; references are added only when the array
        // is non-null, which matches the initial capacity chosen above.
        put(FunctionalItemRemoteConstants.OBJECT_ITEM, item);
        if (references != null)
        {
            put(FunctionalItemRemoteConstants.OBJECT_REFERENCES, references);
        }
    }

}
