// Stand-in for the DDS middleware API, not served: the resource limits of a reader or writer.
package com.lornevex.dds.infrastructure;

/** Resource limits of a reader or writer. */
public class ResourceLimitsQosPolicy {
    public static final int LENGTH_UNLIMITED = -1;
    public int max_samples = LENGTH_UNLIMITED;
    public int initial_samples = 32;
}
