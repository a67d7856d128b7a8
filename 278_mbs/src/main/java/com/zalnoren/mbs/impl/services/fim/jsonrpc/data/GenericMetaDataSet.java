package com.zalnoren.mbs.impl.services.fim.jsonrpc.data;

import com.zalnoren.mbs.services.fim.jsonrpc.FunctionalItemRemoteConstants;

import java.util.HashMap;

/**
 * Wraps array of metadata and references arrays in a suitable form for data marshalling.
 */
public class GenericMetaDataSet extends HashMap<String, GenericMetaData[]>
{
    /**
     * Creates a set form the specified data source.
     *
     * @param types      the types metadata
     * @param references the references metadata
     */
    public GenericMetaDataSet(GenericMetaData[] types, GenericMetaData[] references)
    {
        // Types are stored unconditionally, even when null; references only when non-null.
        put(FunctionalItemRemoteConstants.INFO_METADATA, types);
        if (references != null)
        {
            put(FunctionalItemRemoteConstants.SET_REFERENCES, references);
        }
    }

}
