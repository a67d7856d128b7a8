/*
 * Immutable pairing of an item filter with its item data. Both fields can be null. Equality and
 * hashing combine both fields and tolerate null in either of them.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import com.zalnoren.mbs.services.da.config.ItemConfiguration;
import com.zalnoren.mbs.services.da.config.ItemConfigurationData;
import com.zalnoren.mbs.services.da.config.ItemConfigurationFilter;

public class ItemConfigurationImpl implements ItemConfiguration
{

    private final ItemConfigurationFilter filter;
    private final ItemConfigurationData config;
    
    /**
     * No null checks are made, so either argument may be null and is stored as given.
     */
    public ItemConfigurationImpl( ItemConfigurationFilter filter, ItemConfigurationData config )
    {
        this.config = config;
        this.filter = filter;
    }

    public ItemConfigurationFilter getFilter()
    {
        return filter;
    }

    public ItemConfigurationData getData()
    {
        return config;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Mixes in config first and filter second; a null field contributes 0.
        result = prime * result + ((config == null) ? 0 : config.hashCode());
        result = prime * result + ((filter == null) ? 0 : filter.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance never compares equal.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        ItemConfigurationImpl other = (ItemConfigurationImpl) obj;
        // Nulls are handled per field: two null configs match, but a null config never matches a
        // non-null one.
        if (config == null)
        {
            if (other.config != null)
            {
                return false;
            }
        }
        else if (!config.equals(other.config))
        {
            return false;
        }
        // The filter is compared in the same null-tolerant way, and both fields must match for
        // equality to hold.
        if (filter == null)
        {
            if (other.filter != null)
            {
                return false;
            }
        }
        else if (!filter.equals(other.filter))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "{" +
        		"\n\tfilter=" + filter +
        		", \n\tconfig=" + config
        		+ "\n}";
    }

}
