// Stand-in for the DDS middleware API, not served: a reader status.
package com.lornevex.dds.subscription;

/** A status of a reader. */
public class SubscriptionMatchedStatus {
    /**
     * Only the counts are kept; the DDS status also has change counts and the last matched handle.
     */
    public int current_count;
    public int total_count;

    public String toString() { return "SubscriptionMatchedStatus[" + "current_count=" + current_count + ", " + "total_count=" + total_count + "]"; }
}
