package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

/**
 * This type of element is private element for the XML Wire Provider Configuration file.
 */
public interface ConfigurationRetry9 {

    /*
     * Default value for <b>apply-all</b> property value if no other value is specified.
     */
    public static final boolean DEFAULT_APPLY_ALL = false;

    /*
     * Default value for <b>retries</b> property value if no other value is specified.
     */
    public static final int DEFAULT_RETRIES = 2;

    /*
     * Default value for <b>interval</b> property value if no other value is specified.
     */
    public static final long DEFAULT_INTERVAL = 60000;

    /**
     * Defaults to DEFAULT_RETRIES when never set.
     */
    public int getRetries();

    /**
     * Interval value, defaulting to 60000 when never set.
     */
    public long getInterval();

    /**
     * Defaults to false.
     */
    public boolean isApplyAll();
}
