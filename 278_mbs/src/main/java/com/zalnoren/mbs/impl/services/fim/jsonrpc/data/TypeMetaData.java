/*
 * Converts property, operation and plain type metadata into string-keyed maps ready for
 * marshalling. The property constructor first runs the plain type constructor and then adds its
 * own keys. The operation constructor takes parameter, result and event-property metadata that
 * callers have already wrapped as TypeMetaData, so the nested maps form a tree. The addValue
 * helper leaves null values out entirely, so a missing key means no data rather than a null entry.
 */
package com.zalnoren.mbs.impl.services.fim.jsonrpc.data;

import com.zalnoren.mbs.services.fim.jsonrpc.FunctionalItemRemoteConstants;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps types metadata in a suitable form for data marshalling.
 */
public class TypeMetaData extends HashMap<String, Object>
{
    /**
     * Creates a metadata wrapper form the specified data source.
     *
     * @param element the metadata information
     */
    public TypeMetaData(PropertyMetadata element)
    {
        // Delegating first fills description, classes, type, range and enumeration keys; none of
        // them is "name", so nothing is overwritten below.
        this((TypeMetadata) element);
        put("name", element.getName());
        // The readable, writable and eventable flags are only ever stored as true; a missing key
        // means false.
        if (element.getGetter() != null)
        {
            put(MetadataConstants.READABLE, true);
        }
        if (element.getSetter() != null)
        {
            put(MetadataConstants.WRITABLE, true);
        }
        if (element.getEventable())
        {
            put(MetadataConstants.EVETABLE, true);
        }
        
        // The attributes map is dereferenced, so getAttributes must not return null; it is copied
        // so later changes to the source do not show up here.
        Map<String, String> attributes = element.getAttributes();
        if (!attributes.isEmpty())
        {
            put(FunctionalItemRemoteConstants.INFO_ATTRIBUTES, new HashMap<>(attributes));
        }
        
        String asyncStatusProperty = element.getAsyncStatusProperty();
        if (asyncStatusProperty != null)
        {
            put("asyncStatusPropertyName", asyncStatusProperty);
        }
    }

    /**
     * Creates a metadata wrapper form the specified data source.
     *
     * @param element the metadata information containing the operations arguments metadata
     */
    public TypeMetaData(OperationMetadata element, TypeMetaData[] params, TypeMetaData result,
                        Map<String, TypeMetaData> eventParameters)
    {
        put(FunctionalItemRemoteConstants.OPERATION_NAME, element.getName());
        addValue(this, FunctionalItemRemoteConstants.INFO_DESCRIPTION, element.getDescription());

        Map<String, String> attributes = element.getAttributes();
        if (!attributes.isEmpty())
        {
            put(FunctionalItemRemoteConstants.INFO_ATTRIBUTES,
                    new HashMap<String, String>(attributes));
        }

        // The async status key and the event name are exclusive: when an async status property
        // exists, the event name is never written.
        String asyncStatusProperty = element.getAsyncStatusProperty();
        if (asyncStatusProperty != null)
        {
            addValue(this, "asyncStatusPropertyName", asyncStatusProperty);
        }
        else
        {
            addValue(this, MetadataConstants.INFO_EVENT_NAME, element.getEventName());
        }

        addValue(this, MetadataConstants.PARAMETERS_METADATA, params);
        addValue(this, MetadataConstants.RETURN_METADATA, result);
        // eventParameters must be non-null; an empty map leaves the key out.
        if (!eventParameters.isEmpty())
        {
            addValue(this, MetadataConstants.INFO_EVENT_PROPERTIES, eventParameters);
        }
    }

    /**
     * Creates a metadata wrapper form the specified data source.
     *
     * @param element the metadata information
     */
    public TypeMetaData(TypeMetadata element)
    {
        TypeMetadata.Type type = element.getType();

        addValue(this, FunctionalItemRemoteConstants.INFO_DESCRIPTION, element.getDescription());

        List<String> metaClasses = element.getClasses();
        // Copying the list into an array marshals classes as an array; an empty list still stores
        // an empty array under the key.
        String[] classes = new String[metaClasses.size()];
        for (int i = 0; i < classes.length; i++)
        {
            classes[i] = metaClasses.get(i);
        }
        put(MetadataConstants.CLASSES, classes);

        // Stored with put rather than addValue, so a null type still produces the key.
        put(MetadataConstants.TYPE, type);

        addValue(this, MetadataConstants.REGEX, element.getRegex());
        addValue(this, MetadataConstants.MIN, element.getMin());
        addValue(this, MetadataConstants.MAX, element.getMax());
        addValue(this, MetadataConstants.STEP, element.getStep());

        if (element.getEnumConsts() != null)
        {
            List<EnumConstMetadata> enumConsts = element.getEnumConsts();
            if (!enumConsts.isEmpty())
            {
                List<Map<String, String>> enumList = new ArrayList<Map<String, String>>(enumConsts.size());
                for (EnumConstMetadata e : enumConsts)
                {
                    // Each constant becomes a one-entry map from value to name, for example a
                    // constant named ON with value 1 gives {"1": "ON"}, and list order is kept.
                    enumList.add(Collections.singletonMap(e.getValue(), e.getName()));
                }
                put(MetadataConstants.ENUMERATION, enumList);
            }
        }
    }
    
    /**
     * Takes a raw Map so the static helper can write into any map.
     */
    private static void addValue(Map map, String key, Object value)
    {
        if (value != null)
        {
            map.put(key,value);
        }
    }    
}
