// Stand-in for the DDS middleware API, not served: a writer status.
package com.lornevex.dds.publication;

/** A status (or event) of a writer. */
public class ReliableWriterCacheChangedStatus {
    /**
     * Only this count is kept; the DDS status also reports cache full, empty and watermark events.
     */
    public long unacknowledged_sample_count;

    public String toString() { return "ReliableWriterCacheChangedStatus[" + "unacknowledged_sample_count=" + unacknowledged_sample_count + "]"; }
}
