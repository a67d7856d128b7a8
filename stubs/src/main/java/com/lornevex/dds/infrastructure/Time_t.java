// Stand-in for the DDS middleware API, not served: a source timestamp.
package com.lornevex.dds.infrastructure;

/** A timestamp in seconds and nanoseconds. */
public class Time_t {
    public int sec;
    public int nanosec;
}
