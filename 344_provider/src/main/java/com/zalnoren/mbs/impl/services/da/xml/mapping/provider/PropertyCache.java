/*
 * Resolves property values for mapping data through GeneralUtility.getCorrectPropertyType. The
 * result is cached for a property whose value is marked as not changeable, so such a property is
 * converted once per cache instance. Changeable values, and properties with no value at all, are
 * converted on every call. The cache is a plain HashMap keyed by Property and has no
 * synchronization of its own.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.Property;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.Value;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;

import java.util.HashMap;

/**
 * Class that holds a map with the last obtained values from a configured property
 * 
 *
 */
public class PropertyCache
{

    /**
     * Keys depend on Property's equals and hashCode, and entries are never removed.
     */
    private HashMap<Property, Object> cacheProperties;

    /**
     * Constructs the class
     */
    public PropertyCache()
    {
        this.cacheProperties = new HashMap<Property, Object>(8, 0.75f);
    }

    /**
     * Gets the property value for a given class name
     * 
     * @param className
     * @param property
     * @param container
     * @param mappingProvider
     * @param xmlMappingData
     * @return
     * @throws Exception
     */
    public Object getValue(String className, Property property, VariableContainer container, XMLMappingProvider mappingProvider, XMLMappingData xmlMappingData) throws Exception
    {
        Value<?> propertyValue = property.getPropertyValue();

        Object value;
        // A property with no value takes the changeable path and is therefore never cached.
        if ((propertyValue != null) && (!propertyValue.isChangeablePropertyValue()))
        {
            value = getUnchangeablePropertyValue(className, property, container, mappingProvider, xmlMappingData);
        }
        else
        {
            value = getChangeablePropertyValue(className, property, container, mappingProvider, xmlMappingData);
        }
        return value;
    }

    private Object getUnchangeablePropertyValue(String className, Property property, VariableContainer container, XMLMappingProvider mappingProvider, XMLMappingData xmlMappingData) throws Exception
    {
        // A plain get cannot tell an absent key from a cached null, which is why containsKey is
        // checked. For example, a first call that converts to null stores it, and the second call
        // returns null without converting again.
        Object propertyValue = this.cacheProperties.get(property);
        if (propertyValue == null)
        {
            if(this.cacheProperties.containsKey(property)) //just null is put as value in the map
            {
                return propertyValue;
            }
            // The key is the property alone, not className or container, so the first converted
            // value is reused even when later calls pass a different container.
            propertyValue = GeneralUtility.getCorrectPropertyType(className, property, container, mappingProvider, xmlMappingData);
            this.cacheProperties.put(property, propertyValue);
        }
        return propertyValue;
    }

    /**
     * Static because it reads no cache state and always converts afresh.
     */
    private static Object getChangeablePropertyValue(String className, Property property, VariableContainer container, XMLMappingProvider mappingProvider, XMLMappingData xmlMappingData) throws Exception
    {
        return GeneralUtility.getCorrectPropertyType(className, property, container, mappingProvider, xmlMappingData);
    }
}
