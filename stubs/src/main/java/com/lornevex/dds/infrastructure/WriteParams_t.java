// Stand-in for the DDS middleware API, not served: the extra parameters of a write (none used in-process).
package com.lornevex.dds.infrastructure;

/** Parameters of a write; the in-process stand-in uses none of them. */
public class WriteParams_t {
}
