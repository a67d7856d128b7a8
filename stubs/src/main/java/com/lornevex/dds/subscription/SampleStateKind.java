// Stand-in for the DDS middleware API, not served: a mask of sample states a read selects.
package com.lornevex.dds.subscription;

/** Mask of states a read selects. */
public final class SampleStateKind {
    public static final int ANY_SAMPLE_STATE = 0xFFFF;

    private SampleStateKind() { }
}
