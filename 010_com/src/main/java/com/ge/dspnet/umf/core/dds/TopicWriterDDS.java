/*
 * Wraps a DDS DataWriter so callers can write untyped samples and flush them, with library
 * failures turned into CoreException. The constructor reads the writer's QoS once. When the
 * publish mode is asynchronous, it looks up the flow controller named in that QoS, or the default
 * one if no name is set. flush later triggers that controller instead of flushing the writer.
 * destroy drops the writer reference, and subclasses extend it to clear their own state.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.ITopicWriter;
import com.lornevex.dds.infrastructure.InstanceHandle_t;
import com.lornevex.dds.infrastructure.PublishModeQosPolicyKind;
import com.lornevex.dds.publication.DataWriter;
import com.lornevex.dds.publication.DataWriterCacheStatus;
import com.lornevex.dds.publication.DataWriterQos;
import com.lornevex.dds.publication.FlowController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The topic writer for use with DDS.
 * @see ITopicWriter
 *
 */
public class TopicWriterDDS implements ITopicWriter {
    private static Logger _logger = LoggerFactory.getLogger(TopicWriterDDS.class);
    private static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();

    private DataWriter dataWriter;
    private FlowController flowController;
    private DataWriterQos dataWriterQos;

    /**
     * Constructor for TopicWriterDDS
     * @param dataWriter The underlying data writer.
     * @throws CoreException An exception occurred in the core.
     */
    public TopicWriterDDS(DataWriter dataWriter) throws CoreException {
        if (dataWriter == null) {
            // A null writer is rejected here, so the other methods can rely on dataWriter being
            // set until destroy is called.
            throw new CoreException(_resource.getString("TopicWriterDDS.create.failed.name",
                    new Object[] { DataWriter.class.getName() }));
        }
        this.dataWriter = dataWriter;
        dataWriterQos = new DataWriterQos();
        // get_qos fills the new QoS object in place, and the QoS is read only here, so later QoS
        // changes on the writer do not change how flush behaves.
        this.dataWriter.get_qos(dataWriterQos);
        if (dataWriterQos.publish_mode.kind == PublishModeQosPolicyKind.ASYNCHRONOUS_PUBLISH_MODE_QOS) {
            try {
                // A null controller name falls back to the library's default flow controller name.
                if (dataWriterQos.publish_mode.flow_controller_name != null)
                    this.flowController = this.dataWriter.get_publisher().get_participant().lookup_flowcontroller(dataWriterQos.publish_mode.flow_controller_name);
                else
                    this.flowController = this.dataWriter.get_publisher().get_participant().lookup_flowcontroller(FlowController.DEFAULT_FLOW_CONTROLLER_NAME);
            } catch (Exception e) {
                // Any failure in the lookup chain aborts construction, with the cause passed into
                // the message.
                throw new CoreException(_resource.getString("TopicWriterDDS.get.flow.controller", new Object[] { e }));
            }
        }
    }

    protected void destroy() {
        // Once this is null, write's handler catches the resulting exception and reports it as a
        // CoreException.
        dataWriter = null;
    }

    public DataWriter getDataWriter() {
        return dataWriter;
    }

    @Override
    public void write(Object data) throws CoreException {
        try {
            // HANDLE_NIL makes the writer find the instance from the sample's key instead of from
            // a registered handle.
            dataWriter.write_untyped(data, InstanceHandle_t.HANDLE_NIL);

            // The cache status is only queried while debug logging is on, so normal writes make no
            // extra call.
            if (_logger.isDebugEnabled()) {
                DataWriterCacheStatus cacheStatus = new DataWriterCacheStatus();
                dataWriter.get_datawriter_cache_status(cacheStatus);
                _logger.debug("Write object cache status " + cacheStatus);
            }
        } catch (Exception e) {
            throw new CoreException(_resource.getString("TopicWriterDDS.write.failed", new Object[] { e }));
        }
    }

    @Override
    public void flush() throws CoreException {
        // flowController is set only for asynchronous writers, which are drained by triggering
        // their controller; synchronous writers are flushed directly.
        if (flowController != null) {
            flowController.trigger_flow();
        } else {
            try {
                dataWriter.flush();
            } catch (Exception e) {
                throw new CoreException(_resource.getString("TopicWriterDDS.flush.failed", new Object[] { e }));
            }
        }
    }

    /**
     * Returns the same writer as getDataWriter, typed as Object.
     */
    public Object getRawDataWriter() {
        return dataWriter;
    }

}
