// Stand-in for the DDS middleware API, not served: a writer status.
package com.lornevex.dds.publication;

/** A status (or event) of a writer. */
public class PublicationMatchedStatus {
    /**
     * Only the counts are kept; the DDS status also has change counts and the last matched handle.
     */
    public int current_count;
    public int total_count;

    public String toString() { return "PublicationMatchedStatus[" + "current_count=" + current_count + ", " + "total_count=" + total_count + "]"; }
}
