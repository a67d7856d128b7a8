// Stand-in for the DDS middleware API, not served: a transport address of an entity.
package com.lornevex.dds.infrastructure;

/** A transport address; kind names the transport. */
public class Locator_t {
    public int kind;
}
