package com.ge.dspnet.umf.core.dds.idl.endpointregistration;

import com.lornevex.dds.infrastructure.InstanceHandle_t;
import com.lornevex.dds.infrastructure.Time_t;
import com.lornevex.dds.infrastructure.WriteParams_t;
import com.lornevex.dds.publication.DataWriterImpl;
import com.lornevex.dds.publication.DataWriterListener;
import com.lornevex.dds.topic.TypeSupportImpl;

/**
 * EndpointProperty Data Writer
 *  
 * This class allows type-specific access to write data in the topics 
 * DDS database.
 */
public class EndpointPropertyDataWriter extends DataWriterImpl {

    //--------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------

    // --- register_instance: --------------------------------------------------
    /**     
     *  Informs Connext that this DataWriter is going to send data related
     *  to the instance whose key is given in instance_data. Returns a handle
     *  that can be used in later operations on the instance.
     *
     * @param instance_data  Key value for the data instance to be registered.
     */
    public InstanceHandle_t register_instance(
    EndpointProperty instance_data) {

        // The typed signature is the only thing this method adds; it limits callers to
        // EndpointProperty samples before delegating to the untyped call in DataWriterImpl.
        return register_instance_untyped(
            instance_data);

    }    
    // --- register_instance_w_timestamp: --------------------------------------------------
    /**
     *  Same as register_instance, but also gives the registration time. 
     *
     * @param instance_data  Key value for the data instance to be registered.
     * @param source_timestamp  The timestamp for this operation.
     */
    public InstanceHandle_t register_instance_w_timestamp(
    EndpointProperty instance_data,
    Time_t source_timestamp) {

        // The timestamp passed here is used in place of the current time for this registration.
        return register_instance_w_timestamp_untyped(
            instance_data,
            source_timestamp);

    }    
    // --- register_instance_w_params: --------------------------------------------------
    /**
     *  Same as register_instance, but takes the more generic write parameters.
     * 
     * @param instance_data 
     *             Instance data for registration
     * @param params
     *             Parameters for the registration action.
     *             See {@link com.lornevex.dds.infrastructure.WriteParams_t}.
     */
    public InstanceHandle_t register_instance_w_params(
    EndpointProperty instance_data,
    WriteParams_t params) {

        // Delegates with the caller's WriteParams_t unchanged, so any fields set on params are
        // applied by the untyped call.
        return register_instance_w_params_untyped(
            instance_data,
            params);

    }

    // --- unregister_instance: --------------------------------------------------
    /**
     *  Reverses the effect of a register_instance call.
     *  It should be called when the DataWriter will no longer modify this 
     *  instance.
     *
     * @param instance_data  Key value for the data instance to be unregistered.
     * @param handle  A valid handle (see <b>lookup_instance</b>). 
     *                You can also pass the value <b>HANDLE_NIL</b> and 
     *                let Connext obtain the instance from the key value 
     *                inside <i>instance_data</i>.
     */
    public void unregister_instance(
    EndpointProperty instance_data,
    InstanceHandle_t handle) {

        // A HANDLE_NIL handle makes the lookup depend on the key fields in instance_data, so those
        // must be filled even when only unregistering.
        unregister_instance_untyped(
            instance_data,
            handle);

    }

    // --- unregister_instance_w_timestamp: --------------------------------------------------
    /**
     *  Same as unregister_instance, but also gives the time of the operation. 
     *
     * @param instance_data  Key value for the data instance to be unregistered.
     * @param handle  A valid handle (see <b>lookup_instance</b>). 
     *                You can also pass the value <b>HANDLE_NIL</b> and 
     *                let Connext obtain the instance from the key value 
     *                inside <i>instance_data</i>.
     * @param source_timestamp The timestamp for this operation.
     */
    public void unregister_instance_w_timestamp(
    EndpointProperty instance_data,
    InstanceHandle_t handle,
    Time_t source_timestamp) {

        // Same delegation as unregister_instance, with the caller's timestamp in place of the
        // current time.
        unregister_instance_w_timestamp_untyped(
            instance_data,
            handle,
            source_timestamp);

    }

    // --- unregister_instance_w_params: --------------------------------------------------
    /**
     *  Same as unregister_instance, but takes the more generic write parameters.
     * 
     * @param instance_data 
     *             Instance data for unregistration
     * @param params
     *             Parameters for the unregistration action.
     *             See {@link com.lornevex.dds.infrastructure.WriteParams_t}
     */
    public void unregister_instance_w_params(
    EndpointProperty instance_data,
    WriteParams_t params) {

        // Passes params through unchanged to the untyped unregister call.
        unregister_instance_w_params_untyped(
            instance_data,
            params);

    }

    // --- write: --------------------------------------------------
    /**
     *  Sets the value of an instance.
     * 
     * @param instance_data  The data to write.
     * @param handle  A valid handle (see <b>lookup_instance</b>). 
     *                It is possible to pass the reserved value
     *                <b>HANDLE_NIL</b> and let Connext obtain the 
     *                instance from the key value inside <i>instance_data</i>. 
     */
    public void write(
    EndpointProperty instance_data,
    InstanceHandle_t handle) {

        // Every public write variant in this class delegates to the untyped base call; the
        // argument type is what ties this writer to EndpointProperty.
        write_untyped(
            instance_data,
            handle);

    }

    // --- write_w_timestamp: --------------------------------------------------
    /**
     *  Same as write, but also provides a timestamp value. 
     * 
     * @param instance_data  The data to write.
     * @param handle  A valid handle (see <b>lookup_instance</b>), or 
     *                <b>HANDLE_NIL</b>.
     * @param source_timestamp The timestamp for this data value.
     */
    public void write_w_timestamp(
    EndpointProperty instance_data,
    InstanceHandle_t handle,
    Time_t source_timestamp) {

        // Same delegation as write, with the caller's timestamp attached to the sample.
        write_w_timestamp_untyped(
            instance_data,
            handle,
            source_timestamp);

    }

    // --- write_w_params: --------------------------------------------------
    /**
     *  Same as write, but takes the more generic write parameters.
     * 
     * @param instance_data  Instance data
     * @param params  Write parameters (see {@link com.lornevex.dds.infrastructure.WriteParams_t})
     */
    public void write_w_params(
    EndpointProperty instance_data,
    WriteParams_t params) {

        // Passes params through unchanged to the untyped write call.
        write_w_params_untyped(
            instance_data,
            params);

    }


    // --- dispose: --------------------------------------------------
    /**
     *  Disposes an instance.
     *
     * @param instance_data  Key value for the data instance to be disposed.
     * @param instance_handle  A valid handle (see <b>lookup_instance</b>), or 
     *                <b>HANDLE_NIL</b> to let Connext obtain the 
     *                instance from the key value inside <i>instance_data</i>. 
     */
    public void dispose(
    EndpointProperty instance_data,
    InstanceHandle_t instance_handle) {

        // As with unregister, a HANDLE_NIL handle means the instance is found from the key fields
        // of instance_data.
        dispose_untyped(
            instance_data,
            instance_handle);

    }

    // --- dispose_w_timestamp: --------------------------------------------------
    /**
     *  Same as dispose, but also provides a timestamp.
     * 
     * @param instance_data  Key value for the data instance to be disposed.
     * @param instance_handle  A valid handle (see <b>lookup_instance</b>), or 
     *                <b>HANDLE_NIL</b>.
     * @param source_timestamp The timestamp for this operation.
     */
    public void dispose_w_timestamp(
    EndpointProperty instance_data,
    InstanceHandle_t instance_handle,
    Time_t source_timestamp) {

        // Same delegation as dispose, with the caller's timestamp in place of the current time.
        dispose_w_timestamp_untyped(
            instance_data,
            instance_handle,
            source_timestamp);

    }

    // --- dispose_w_params: --------------------------------------------------
    /**
     *  Same as dispose, but takes the more generic write parameters.
     * 
     * @param instance_data  Instance data
     * @param params  Write parameters (see {@link com.lornevex.dds.infrastructure.WriteParams_t})
     */
    public void dispose_w_params(
    EndpointProperty instance_data,
    WriteParams_t params) {

        // Passes params through unchanged to the untyped dispose call.
        dispose_w_params_untyped(
            instance_data,
            params);

    }

    // --- get_key_value: --------------------------------------------------
    /**     
     * Retrieve the instance key that corresponds to an instance handle. 
     * The operation will only fill the fields that form the key inside the 
     * key_holder instance.
     *
     * @param key_holder  The data type with only the key fields filled in.
     * @param handle  A valid InstanceHandle_t
     */
    public void get_key_value(
    EndpointProperty key_holder,
    InstanceHandle_t handle) {

        // key_holder is filled in place rather than returned, so the caller must supply a non-null
        // object to receive the key fields.
        get_key_value_untyped(
            key_holder,
            handle);

    }


    // --- lookup_instance: --------------------------------------------------
    /**     
     * Takes as a parameter an instance and returns a handle that can be used for
     * subsequent operations that accept an instance handle as an argument. The 
     * instance parameter is only used for the purpose of examining the fields 
     * that define the key.
     *
     * @param key_holder  Filled keyholder you want to lookup instance with
     */
    public InstanceHandle_t lookup_instance(
    EndpointProperty key_holder) {

        // Only the key fields of key_holder are read, so the other fields may hold any value.
        return lookup_instance_untyped(
            key_holder);

    }




    //--------------------------------------------------------------------------
    // ** INTERNAL OPERATIONS **
    //--------------------------------------------------------------------------

    EndpointPropertyDataWriter(long native_writer, DataWriterListener listener, int mask, TypeSupportImpl type) {
        // Package-private, so instances are created only from inside this package rather than by
        // callers directly.
        super(native_writer, listener, mask, type);
    }
    }
