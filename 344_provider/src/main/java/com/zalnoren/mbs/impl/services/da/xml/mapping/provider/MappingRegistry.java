/*
 * Publishes an XMLMappingProvider through the DASpiMappingContext and keeps its "mappings"
 * registration property in step with the keys of the active mapping map. The first registerService
 * call registers the provider, and later calls only refresh the property. unregisterService
 * removes the registration but keeps the provider reference. A following registerService therefore
 * updates properties instead of registering again.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider;

import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.DASpiMappingContext;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingProvider;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Class responsible for the registration of the mapping provider and its properties
 * 
 *
 */
public class MappingRegistry
{
    /**
     * Non-null after the first registration, and used as the flag that tells a first registration
     * apart from an update.
     */
    private MappingProvider mappingProvider;
    private DASpiMappingContext context;

    /**
     * Constructs the class with the context
     * 
     * @param context
     */
    public MappingRegistry(DASpiMappingContext context)
    {
        this.context = context;
    }

    /**
     * Registers the mapping provider service
     * 
     * @param activeMapping 
     * @param provider
     */
    public void registerService(Map<String, XMLMappingDataActivity> activeMapping, XMLMappingProvider provider)
    {
        if(this.mappingProvider == null)
        {
            // The ids are copied from the map's keys at this moment, so later map changes need
            // updateRegistrationProperty to reach the registration.
            Hashtable<String,String[]> props = getRegistrationProperties(activeMapping);
            this.context.registerMappingProvider(provider, props);
            this.mappingProvider = provider;
        }
        else
        {
            updateRegistrationProperty(activeMapping);
        }
    }

    /**
     * Unregisters the mapping provider service
     */
    public void unregisterService()
    {
        // Does nothing if no provider was ever registered.
        if(this.mappingProvider != null)
        {
            this.context.unregisterMappingProvider(this.mappingProvider);
        }
    }

    /**
     * Sets new properties to the registration
     */
    public void updateRegistrationProperty(Map<String, XMLMappingDataActivity> activeMapping)
    {
        Hashtable<String,String[]> props = getRegistrationProperties(activeMapping);
        if(this.mappingProvider != null)
        {
            // Errors from the context are logged instead of thrown, so the caller carries on with
            // the old properties in place.
            try
            {
                this.context.setMappingProviderProperties(this.mappingProvider, props);
            }
            catch(Throwable ex)
            {
                Log.errorMappingProvider("The BundleContex is invalid.", ex);
            }
        }
    }


    /**
     * Gets the properties for the provider registration 
     */
    private static Hashtable<String,String[]> getRegistrationProperties(Map<String, XMLMappingDataActivity> activeMapping)
    {
        // Holds a single entry, hence capacity 1 with load factor 1. For example, active keys "a"
        // and "b" give mappings=["a","b"] in the key set's iteration order, and an empty map gives
        // an empty array.
        Hashtable<String,String[]> properties = new Hashtable<String,String[]>(1,1f);
        Set<String> keys = activeMapping.keySet();
        String[] ids = keys.toArray(new String[keys.size()]);
        properties.put("mappings", ids);
        return properties;
    }
}
