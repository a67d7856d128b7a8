// Stand-in for the DDS middleware API, not served: a list of conditions.
package com.lornevex.dds.infrastructure;

import java.util.ArrayList;

/** A list of conditions, filled by WaitSet.wait with the triggered ones. */
public class ConditionSeq extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
