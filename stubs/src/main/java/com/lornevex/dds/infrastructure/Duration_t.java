// Stand-in for the DDS middleware API, not served: a time span.
package com.lornevex.dds.infrastructure;

/** A time span in seconds and nanoseconds. */
public class Duration_t {
    public static final Duration_t DURATION_INFINITE = new Duration_t(Integer.MAX_VALUE, Integer.MAX_VALUE);
    public int sec;
    public int nanosec;
    public Duration_t() { }
    public Duration_t(int sec, int nanosec) { this.sec = sec; this.nanosec = nanosec; }
    /** @return the span in milliseconds, 0 for infinite */
    long millis() {
        return (sec == Integer.MAX_VALUE) ? 0L : sec * 1000L + nanosec / 1000000;
    }
    public String toString() { return sec + "s " + nanosec + "ns"; }
}
