/*
 * Immutable device configuration assembled from a DeviceConfigurationBuilder: the constructor
 * copies each builder field once. Only the info part takes part in equals and hashCode. The item
 * list is exposed as a read-only view.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.ConfigurationRetry;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;
import com.zalnoren.mbs.services.da.config.DeviceConfigurationData;
import com.zalnoren.mbs.services.da.config.ItemConfiguration;

import java.util.Collections;
import java.util.List;

import org.osgi.framework.Filter;

public class DeviceConfigurationImpl implements DeviceConfiguration
{

    private final ConfigurationInfo info;
    private final ConfigurationRetry retry;
    private final Filter filter;
    private final DeviceConfigurationData config;
    private final List<ItemConfiguration> items;
    private final int priority;
    
    /**
     * Package-private so instances are created only through the builder's build().
     */
    DeviceConfigurationImpl( final DeviceConfigurationBuilder builder )
    {
        this.priority = builder.priority();
        this.info = builder.info();
        this.retry = builder.retry();
        this.filter = builder.filter();
        this.config = builder.configData();
        // This is a read-only view of the builder's list, not a copy, so later changes made
        // through the original list reference show through getItemConfigurations().
        this.items = Collections.unmodifiableList( builder.items() );
    }
    
    public ConfigurationInfo getInfo()
    {
        return info;
    }
    
    public DeviceConfigurationData getData()
    {
        return config;
    }
    
    public Filter getFilter()
    {
        return filter;
    }
    
    public ConfigurationRetry getRetry()
    {
        return retry;
    }
    
    public int getPriority()
    {
        return priority;
    }
    
    /**
     * Calling add or remove on the returned list throws UnsupportedOperationException.
     */
    public List<ItemConfiguration> getItemConfigurations()
    {
        return items;
    }
    
    public static DeviceConfigurationBuilder getBuilder()
    {
        return new DeviceConfigurationBuilder();
    }

    /*
     * Identity is based on the configuration info only.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null info hashes to 0, matching equals, which treats two null infos as equal.
        result = prime * result + ((info == null) ? 0 : info.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        DeviceConfigurationImpl other = (DeviceConfigurationImpl) obj;
        if (info == null)
        {
            if (other.info != null)
            {
                return false;
            }
        }
        else if (!info.equals(other.info))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Lists every field, even though equality looks only at info.
        return "DeviceConfiguration = {" +
        		"\n\tinfo=" + info +
        		", \n\tpriority=" + priority +
        		", \n\tretry=" + retry +
        		", \n\tfilter=" + filter +
        		", \n\tconfigData=" + config +
        		", \n\titems=" + items +
        		"\n}";
    }
    
}
