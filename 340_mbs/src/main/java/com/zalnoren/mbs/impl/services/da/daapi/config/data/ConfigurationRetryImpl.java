package com.zalnoren.mbs.impl.services.da.daapi.config.data;

/**
 * How a device configuration that failed is tried again: how many times, after which interval (in
 * milliseconds), and whether it resumes where it stopped.
 */
public class ConfigurationRetryImpl {
    private int count;
    private long interval;
    private boolean shouldResume;

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public long getInterval()
    {
        return interval;
    }

    public void setInterval(long interval)
    {
        this.interval = interval;
    }

    public boolean shouldResume()
    {
        return shouldResume;
    }

    public void setShouldResume(boolean shouldResume)
    {
        this.shouldResume = shouldResume;
    }
}
