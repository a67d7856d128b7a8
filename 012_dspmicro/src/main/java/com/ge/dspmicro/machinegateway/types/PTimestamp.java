package com.ge.dspmicro.machinegateway.types;

/**
 * The time of a data value, in milliseconds since the epoch.
 */
public class PTimestamp {

    private final long timeMilliseconds;

    /** The current time. */
    public PTimestamp() {
        // This is wall-clock time, so it steps back if the system clock is set back.
        this(System.currentTimeMillis());
    }

    public PTimestamp(long timeMilliseconds) {
        this.timeMilliseconds = timeMilliseconds;
    }

    public long getTimeMilliseconds() {
        return timeMilliseconds;
    }
}
