// Stand-in for the DDS middleware API, not served: a mask of sample states a read selects.
package com.lornevex.dds.subscription;

/** Mask of states a read selects. */
public final class ViewStateKind {
    public static final int NEW_VIEW_STATE = 1;

    private ViewStateKind() { }
}
