// Stand-in for the DDS middleware API, not served: a mask of sample states a read selects.
package com.lornevex.dds.subscription;

/** Mask of states a read selects. */
public final class InstanceStateKind {
    public static final int ANY_INSTANCE_STATE = 0xFFFF;

    private InstanceStateKind() { }
}
