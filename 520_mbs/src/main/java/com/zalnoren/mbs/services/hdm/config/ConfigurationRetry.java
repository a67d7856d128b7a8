package com.zalnoren.mbs.services.hdm.config;

/**
 * How a configuration that failed to apply is tried again.
 */
public interface ConfigurationRetry {

    /**
     * @return how many times to try again
     */
    int getRetries();

    /**
     * @return the time between two tries, in milliseconds
     */
    long getInterval();

    /**
     * @return true to apply the whole configuration again, false for only the parts not yet applied
     */
    boolean isApplyAll();
}
