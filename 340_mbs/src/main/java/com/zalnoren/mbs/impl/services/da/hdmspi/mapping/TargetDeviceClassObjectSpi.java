/*
 * Presents a device class interface and its item metadata as a device class object that reports
 * only the class name, property names and operation names. init must run before the getters, which
 * otherwise return null. The polling interval, property metadata, operation metadata and type are
 * fixed answers that do not depend on init.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.mapping;

import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;

import java.util.Iterator;
import java.util.Map;

/**
 * DeviceClassObjectSpi implementation
 */
public class TargetDeviceClassObjectSpi implements DeviceClassObjectSpi
{
    private String deviceClass;
    private String[] properties;
    private String[] operations;

    /**
     * Returned for every property name, so each property has a default polling interval of 0.
     */
    private static final int POLLING_INTERVAL = 0;

    public void init(Class<?> dcInterface, ItemMetadata itemMetadata)
    {
        // The device class is the interface's fully qualified class name.
        deviceClass = dcInterface.getName();

        // Set property names
        Map<String, PropertyMetadata> propertiesMetadata = itemMetadata.getProperties();

        // An empty property map leaves properties null, so getPropertyNames returns null rather
        // than an empty array.
        if (propertiesMetadata.size() > 0)
        {
            String data;
            properties = new String[propertiesMetadata.size()];
            int index = 0;
            // Names are stored in the key set's iteration order, so their order depends on the map
            // implementation.
            for (Iterator<String> iterator = propertiesMetadata.keySet().iterator(); iterator.hasNext(); )
            {
                data = iterator.next();
                properties[index++] = data;
            }
        }

        // Operation names
        Map<String, OperationMetadata> operationsMetadata = itemMetadata.getOperations();
        // As with properties, a map with no operations leaves operations null.
        if (operationsMetadata.size() > 0)
        {
            String data;
            operations = new String[operationsMetadata.size()];
            int index = 0;
            for (Iterator<String> iterator = operationsMetadata.keySet().iterator(); iterator.hasNext(); )
            {
                data = iterator.next();
                operations[index++] = data;
            }
        }
    }

    // --- methods of the DeviceClassObjectSpi interface ------------------------------------------------

    @Override
    public long getDefaultPollingInterval(String propertyName)
    {
        return POLLING_INTERVAL;
    }

    @Override
    public String getDeviceClass()
    {
        return deviceClass;
    }

    @Override
    public Map<String, Object> getPropertyMetaData(String propertyName)
    {
        // No property metadata is kept, so every property name gets null.
        return null;
    }

    @Override
    public String[] getOperationNames()
    {
        return operations;
    }

    @Override
    public Map<String, String> getOperationMetaData(String operationName)
    {
        return null;
    }

    @Override
    public String getType()
    {
        return null;
    }

    @Override
    public String[] getPropertyNames()
    {
        return properties;
    }
}
