package com.ge.dspnet.umf.core.api;

/**
 * The quality of service kinds a topic can be created with.
 */
public enum QualityOfServiceType {
    /**
     * Declared order drives ordinal() and compareTo(), so inserting a constant in the middle
     * changes both.
     */
    SIMPLE, BEST_EFFORT, KEEP_LAST_RELIABLE, KEEP_LAST_RELIABLE_TRANSIENT_LOCAL, RELIABLE, RELIABLE_HIGH_THROUGHPUT,
    RELIABLE_LOW_LATENCY;

    /** The kind used when none is given. */
    public static final QualityOfServiceType DEFAULT_TYPE = SIMPLE;
}
