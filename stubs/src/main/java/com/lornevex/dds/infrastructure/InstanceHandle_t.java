// Stand-in for the DDS middleware API, not served: a handle of an instance or entity.
package com.lornevex.dds.infrastructure;

/** A handle of an instance; HANDLE_NIL lets the writer take the instance from the sample's key. */
public class InstanceHandle_t {
    public static final InstanceHandle_t HANDLE_NIL = new InstanceHandle_t();
}
