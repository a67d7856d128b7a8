// Stand-in for the DDS middleware API, not served: the status bits of entities.
package com.lornevex.dds.infrastructure;

/** Status bits of readers and writers. */
public final class StatusKind {
    public static final int STATUS_MASK_NONE = 0;
    public static final int DATA_AVAILABLE_STATUS = 0x400;
    public static final int PUBLICATION_MATCHED_STATUS = 0x2000;
    public static final int SUBSCRIPTION_MATCHED_STATUS = 0x4000;
    private StatusKind() { }
}
