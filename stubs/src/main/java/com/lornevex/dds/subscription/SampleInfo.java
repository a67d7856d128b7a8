// Stand-in for the DDS middleware API, not served: what comes with a taken sample.
package com.lornevex.dds.subscription;

/** What comes with a taken sample: whether it holds data. */
public class SampleInfo {
    /**
     * Only valid_data is kept; the DDS SampleInfo also carries sample, view and instance states,
     * timestamps and handles.
     */
    public boolean valid_data;
}
