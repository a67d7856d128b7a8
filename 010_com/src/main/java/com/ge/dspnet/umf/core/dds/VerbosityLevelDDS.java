package com.ge.dspnet.umf.core.dds;

/**
 * This enum contains the verbosity levels for DDS.
 */
public enum VerbosityLevelDDS {
    /**
     * Error level
     */
    ERROR,
    /**
     * Warning level
     */
    WARN,
    /**
     * Info level
     */
    INFO,
    /**
     * Debug level
     */
    DEBUG;

    /**
     * This is the name of the environment variable that holds a verbosity level.
     */
    public static final String ENV_VAR_DDS_VERBOSE_LEVEL = "DDS_VERBOSE_LEVEL";
}
