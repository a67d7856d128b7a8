// Stand-in for the DDS middleware API, not served: a list of samples or values.
package com.lornevex.dds.util;

import java.util.List;

/** A list of samples or values. */
@SuppressWarnings("rawtypes")
public interface Sequence extends List {
    int getMaximum();

    void setMaximum(int maximum);

    void removeRange(int from, int to);
}
