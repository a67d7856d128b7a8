// Stand-in for the DDS middleware API, not served: the base of the generated typed writers.
package com.lornevex.dds.publication;

import com.lornevex.dds.infrastructure.InstanceHandle_t;
import com.lornevex.dds.infrastructure.Time_t;
import com.lornevex.dds.infrastructure.WriteParams_t;
import com.lornevex.dds.topic.TypeSupportImpl;

/**
 * Base of the typed writers. Instances are not kept in-process: register and lookup give
 * HANDLE_NIL, unregister and dispose do nothing, writes with timestamps or parameters write as usual.
 */
public class DataWriterImpl extends DataWriter {
    public DataWriterImpl(long nativeWriter, DataWriterListener listener, int mask, TypeSupportImpl type) {
        super(listener, mask);
    }

    public InstanceHandle_t register_instance_untyped(Object data) { return InstanceHandle_t.HANDLE_NIL; }

    public InstanceHandle_t register_instance_w_timestamp_untyped(Object data, Time_t t) {
        return InstanceHandle_t.HANDLE_NIL;
    }

    public InstanceHandle_t register_instance_w_params_untyped(Object data, WriteParams_t p) {
        return InstanceHandle_t.HANDLE_NIL;
    }

    public void unregister_instance_untyped(Object data, InstanceHandle_t h) { }

    public void unregister_instance_w_timestamp_untyped(Object data, InstanceHandle_t h, Time_t t) { }

    public void unregister_instance_w_params_untyped(Object data, WriteParams_t p) { }

    public void write_w_timestamp_untyped(Object data, InstanceHandle_t h, Time_t t) { write_untyped(data, h); }

    public void write_w_params_untyped(Object data, WriteParams_t p) { write_untyped(data, InstanceHandle_t.HANDLE_NIL); }

    /**
     * Readers are never told of the dispose here, unlike DDS, where they see the instance as
     * disposed.
     */
    public void dispose_untyped(Object data, InstanceHandle_t h) { }

    public void dispose_w_timestamp_untyped(Object data, InstanceHandle_t h, Time_t t) { }

    public void dispose_w_params_untyped(Object data, WriteParams_t p) { }

    /** Instances are not kept, so no key can be looked up. */
    public void get_key_value_untyped(Object keyHolder, InstanceHandle_t h) {
        throw new com.lornevex.dds.infrastructure.RETCODE_BAD_PARAMETER("unknown instance handle");
    }

    public InstanceHandle_t lookup_instance_untyped(Object keyHolder) { return InstanceHandle_t.HANDLE_NIL; }
}
