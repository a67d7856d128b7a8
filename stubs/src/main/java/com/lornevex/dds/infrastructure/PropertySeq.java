// Stand-in for the DDS middleware API, not served: a list of properties.
package com.lornevex.dds.infrastructure;

import java.util.ArrayList;

/** A list of Property_t. */
public class PropertySeq extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
