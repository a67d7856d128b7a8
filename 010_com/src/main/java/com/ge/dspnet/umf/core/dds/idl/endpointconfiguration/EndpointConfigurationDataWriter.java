/*
 * Typed publishing front end for EndpointConfiguration samples on top of DataWriterImpl. Each
 * public method forwards its arguments unchanged to the matching _untyped method of the
 * superclass, so the only thing added is a compile-time check that callers pass
 * EndpointConfiguration. The handle-taking write, dispose and unregister calls accept the
 * InstanceHandle_t kind returned by register_instance and lookup_instance. Only code in this
 * package can construct a writer.
 */
package com.ge.dspnet.umf.core.dds.idl.endpointconfiguration;

import com.lornevex.dds.infrastructure.InstanceHandle_t;
import com.lornevex.dds.infrastructure.Time_t;
import com.lornevex.dds.infrastructure.WriteParams_t;
import com.lornevex.dds.publication.DataWriterImpl;
import com.lornevex.dds.publication.DataWriterListener;
import com.lornevex.dds.topic.TypeSupportImpl;

public class EndpointConfigurationDataWriter extends DataWriterImpl {

    /**
     * Returns the handle the superclass assigns to the instance described by instance_data.
     */
    public  InstanceHandle_t register_instance (
            EndpointConfiguration instance_data){
        return register_instance_untyped(instance_data);

    }

    public  InstanceHandle_t register_instance_w_timestamp (
            EndpointConfiguration instance_data , Time_t source_timestamp) {
        return register_instance_w_timestamp_untyped(instance_data, source_timestamp);

    }
    /**
     * The _w_params variants take a WriteParams_t in place of a separate handle and timestamp.
     */
    public  InstanceHandle_t register_instance_w_params (
            EndpointConfiguration instance_data , WriteParams_t params) {
        return register_instance_w_params_untyped(instance_data, params);

    }
    public  void unregister_instance (
            EndpointConfiguration instance_data, InstanceHandle_t handle){

        unregister_instance_untyped(instance_data, handle);

    }
    public  void unregister_instance_w_timestamp (
            EndpointConfiguration instance_data , InstanceHandle_t handle , Time_t source_timestamp){

        unregister_instance_w_timestamp_untyped(instance_data, handle, source_timestamp);

    }
    public  void unregister_instance_w_params (
            EndpointConfiguration instance_data , WriteParams_t params) {
        unregister_instance_w_params_untyped(instance_data, params);

    }

    /**
     * Sends instance_data as a sample of the instance identified by handle.
     */
    public  void write(EndpointConfiguration instance_data,InstanceHandle_t handle){

        write_untyped(instance_data,handle);

    }
    public  void write_w_timestamp (
            EndpointConfiguration instance_data , InstanceHandle_t handle , Time_t source_timestamp){

        write_w_timestamp_untyped(instance_data, handle, source_timestamp);

    }
    public  void write_w_params (
            EndpointConfiguration instance_data , WriteParams_t params){

        write_w_params_untyped(instance_data, params);

    }
    /**
     * Same forwarding pattern as write, but the sample goes to dispose_untyped.
     */
    public  void dispose (
            EndpointConfiguration instance_data, InstanceHandle_t instance_handle){

        dispose_untyped(instance_data, instance_handle);

    }
    public  void dispose_w_timestamp (
            EndpointConfiguration instance_data , InstanceHandle_t instance_handle , Time_t source_timestamp){

        dispose_w_timestamp_untyped(instance_data, instance_handle, source_timestamp);

    }
    public  void dispose_w_params (
            EndpointConfiguration instance_data , WriteParams_t params){

        dispose_w_params_untyped(instance_data, params);

    }
    /**
     * Returns nothing, so whatever the superclass fills in for handle is only visible through
     * key_holder.
     */
    public  void get_key_value (
            EndpointConfiguration key_holder,
            InstanceHandle_t handle){
        get_key_value_untyped(key_holder, handle);

    }
    public  InstanceHandle_t lookup_instance (
            EndpointConfiguration key_holder){
        return lookup_instance_untyped(key_holder);

    }

    /**
     * Package-private, taking the native writer as a long plus the listener, its status mask and
     * the type support object, all handed straight to DataWriterImpl.
     */
    EndpointConfigurationDataWriter(long native_writer, DataWriterListener listener, int mask,
            TypeSupportImpl typeSupport) {
        super(native_writer, listener, mask, typeSupport);
    }

}
