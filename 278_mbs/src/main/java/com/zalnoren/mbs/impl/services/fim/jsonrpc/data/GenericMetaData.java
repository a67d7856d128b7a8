package com.zalnoren.mbs.impl.services.fim.jsonrpc.data;

import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps types metadata in a suitable form for data marshalling.
 */
public class GenericMetaData extends HashMap<String, Object>
{
    /**
     * Creates an empty metadata wrapper to be filled by subclasses.
     */
    GenericMetaData()
    {
    }

    /**
     * Creates a metadata wrapper form the specified data source.
     *
     * @param className       name of the metadata class
     * @param cmd           metadata for the item
     * @param fields        metadata for all of the fields
     * @param isFunctionalItem true if the metadata is for functional item
     */
    GenericMetaData(String className,
                    BeanMetadata cmd,
                    Map<String, TypeMetaData> fields,
                    boolean isFunctionalItem)
    {
        // Functional items are keyed by "objectClass" and beans by "className", so the same class
        // name lands under a different key depending on the flag.
        if (isFunctionalItem)
        {
            put("objectClass", className);
        }
        else
        {
            put(MetadataConstants.CLASS_NAME, className);
        }
        // A null version is omitted, while fields are always stored, even if null.
        addValue(MetadataConstants.VERSION, cmd.getVersion());
        put(MetadataConstants.FIELDS, fields);
    }

    /**
     * Creates a metadata wrapper form the specified data source.
     *
     * @param className       name of the metadata class
     * @param cmd           creation metadata for the item
     * @param fields        metadata for all of the fields
     * @param isFunctionalItem true if the metadata is for functional item
     */
    public GenericMetaData(String className,
                    CreationMetadata cmd,
                    Map<String, TypeMetaData> fields,
                    boolean isFunctionalItem)
    {
        // The cast selects the package-private BeanMetadata constructor; without it this call
        // would resolve back to this constructor and recurse.
        this(className, (BeanMetadata) cmd, fields, isFunctionalItem);
        // The factory UID is added after the base entries and only when non-null.
        addValue(MetadataConstants.FACTORY_UID, cmd.getFactoryUID());
    }

    /**
     * Creates a metadata wrapper form the specified data source.
     *
     * @param className name of the metadata class
     * @param cmd     creation metadata for the item
     * @param fields  metadata for all of the fields
     */
    public GenericMetaData(String className,
                           BeanMetadata cmd,
                           Map<String, TypeMetaData> fields)
    {
        // The two-argument form always treats the class as a bean, so the name is stored under
        // "className".
        this(className, cmd, fields, false);
    }
    
    private void addValue(String key, Object value)
    {
        if (value != null)
        {
            put(key,value);
        }
    }    

}
