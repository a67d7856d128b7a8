/*
 * Holds an immutable retry setting made of a count, an interval and a resume flag, and supplies a
 * lazily created default built from the three DEFAULT constants. Equality and hashing cover all
 * three fields.
 */
package com.zalnoren.mbs.impl.services.da.config.data.model;

import com.zalnoren.mbs.services.da.config.ConfigurationRetry;

public class ConfigurationRetryImpl implements ConfigurationRetry
{
    public static final  int DEFAULT_COUNT = 2;
    public static final long DEFAULT_INTERVAL = 6000L;
    public static final boolean DEFAULT_RESUME = true;
    
    private static ConfigurationRetry instance;
    
    private int count;
    private long interval;
    private boolean resume;
    
    public ConfigurationRetryImpl( int count, long interval, boolean resume )
    {
        this.count = count;
        this.interval = interval;
        this.resume = resume;
    }
    
    /**
     * Used only by getDefaultInstance to build the default values.
     */
    private ConfigurationRetryImpl()
    {
        this.count = DEFAULT_COUNT;
        this.interval = DEFAULT_INTERVAL;
        this.resume = DEFAULT_RESUME;
    }

    public int getCount()
    {
        return count;
    }

    public long getInterval()
    {
        return interval;
    }

    public boolean shouldResume()
    {
        return resume;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + count;
        // XORs the upper and lower 32 bits of the long interval so both halves affect the hash.
        result = prime * result + (int) (interval ^ (interval >>> 32));
        // Uses 1231 and 1237, the same values Boolean.hashCode uses for true and false.
        result = prime * result + (resume ? 1231 : 1237);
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
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to this class.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final ConfigurationRetryImpl other = (ConfigurationRetryImpl) obj;
        if (count != other.count)
        {
            return false;
        }
        if (interval != other.interval)
        {
            return false;
        }
        if (resume != other.resume)
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "{" +
        		"\n\tcount=" + count +
        		", \n\tinterval=" + interval +
        		", \n\tresume=" + resume +
        		"\n}";
    }
    
    /**
     * The default is created on the first call and the same object is returned on every later
     * call.
     */
    public static ConfigurationRetry getDefaultInstance()
    {
        if( instance == null )
            instance = new ConfigurationRetryImpl();
        return instance;
    }
}
