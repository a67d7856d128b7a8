/*
 * Collects the parts of a device configuration through chained setters and passes itself to the
 * DeviceConfigurationImpl constructor. That constructor reads the parts back through
 * package-private getters. A builder can be called on repeatedly; each build() makes a new object
 * from the current field values.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.ConfigurationRetry;
import com.zalnoren.mbs.services.da.config.DeviceConfigurationData;
import com.zalnoren.mbs.services.da.config.ItemConfiguration;

import java.util.List;

import org.osgi.framework.Filter;

public class DeviceConfigurationBuilder
{
    private ConfigurationInfo info;
    private ConfigurationRetry retry;
    private Filter filter;
    private DeviceConfigurationData config;
    private List<ItemConfiguration> items;
    private int priority;
    
    /**
     * Package-private, so code outside the package obtains a builder through
     * DeviceConfigurationImpl.getBuilder().
     */
    DeviceConfigurationBuilder()
    {}

    ConfigurationInfo info()
    {
        return info;
    }

    public DeviceConfigurationBuilder info( ConfigurationInfo value )
    {
        this.info = value;
        return this;
    }
    
    /**
     * Defaults to 0 when priority(int) is never called.
     */
    int priority()
    {
        return priority;
    }
    
    public DeviceConfigurationBuilder priority( int priority )
    {
        this.priority = priority;
        return this;
    }

    ConfigurationRetry retry()
    {
        return retry;
    }

    public DeviceConfigurationBuilder retry( ConfigurationRetry value )
    {
        this.retry = value;
        return this;
    }

    Filter filter()
    {
        return filter;
    }

    public DeviceConfigurationBuilder filter( Filter value )
    {
        this.filter = value;
        return this;
    }

    DeviceConfigurationData configData()
    {
        return config;
    }

    public DeviceConfigurationBuilder config( DeviceConfigurationData value )
    {
        this.config = value;
        return this;
    }

    List<ItemConfiguration> items()
    {
        return items;
    }

    /**
     * The list is stored by reference and later wrapped rather than copied.
     */
    public DeviceConfigurationBuilder items( List<ItemConfiguration> value )
    {
        this.items = value;
        return this;
    }
    
    /**
     * The items list must be set beforehand, because the constructor passes it to
     * Collections.unmodifiableList, which throws NullPointerException on null.
     */
    public DeviceConfigurationImpl build()
    {
        return new DeviceConfigurationImpl( this );
    }
}
