// Stand-in for the DDS middleware API, not served: an application cookie of a sample.
package com.lornevex.dds.infrastructure;

/** A cookie attached to a sample. */
public class Cookie_t {
}
