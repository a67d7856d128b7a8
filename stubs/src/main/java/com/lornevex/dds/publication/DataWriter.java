// Stand-in for the DDS middleware API, not served: a writer: hands each sample to the readers of its topic in the domain.
package com.lornevex.dds.publication;

import com.lornevex.dds.infrastructure.Duration_t;
import com.lornevex.dds.infrastructure.InstanceHandle_t;
import com.lornevex.dds.infrastructure.PublishModeQosPolicyKind;
import com.lornevex.dds.infrastructure.RETCODE_BAD_PARAMETER;
import com.lornevex.dds.infrastructure.RETCODE_ERROR;
import com.lornevex.dds.infrastructure.StatusKind;
import com.lornevex.dds.subscription.DataReader;
import com.lornevex.dds.topic.Topic;
import com.lornevex.dds.util.QosCopy;
import com.lornevex.dds.util.SampleCopy;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes samples of a topic. A synchronous writer hands a copy of each sample to every reader of the
 * topic's name in the domain at once; an asynchronous one on the on-demand flow controller keeps them
 * until flush or trigger_flow.
 */
public class DataWriter {
    private final DataWriterListener listener;
    private final int mask;
    private final DataWriterQos qos = new DataWriterQos();
    private final List<Object> pending = new ArrayList<Object>();
    private Publisher publisher;
    private Topic topic;
    private FlowController flowController;
    private int matched;
    private int matchedTotal;

    protected DataWriter(DataWriterListener listener, int mask) {
        this.listener = listener;
        this.mask = mask;
    }

    /** Binds the writer to its publisher and topic (done by the participant). */
    public void attach(Publisher publisher, Topic topic, DataWriterQos writerQos) {
        this.publisher = publisher;
        this.topic = topic;
        QosCopy.copy(qos, writerQos);
        if (qos.publish_mode.kind == PublishModeQosPolicyKind.ASYNCHRONOUS_PUBLISH_MODE_QOS) {
            String name = qos.publish_mode.flow_controller_name != null ? qos.publish_mode.flow_controller_name
                    : FlowController.DEFAULT_FLOW_CONTROLLER_NAME;
            flowController = publisher.get_participant().lookup_flowcontroller(name);
            if (flowController == null) {
                throw new RETCODE_BAD_PARAMETER("no flow controller " + name);
            }
            flowController.attach(this);
        }
    }

    public void get_qos(DataWriterQos q) { QosCopy.copy(q, qos); }

    public Publisher get_publisher() { return publisher; }

    public Topic get_topic() { return topic; }

    /** Writes a copy of the sample, so the caller may reuse its sample at once. */
    public void write_untyped(Object data, InstanceHandle_t handle) {
        if (data == null) {
            throw new RETCODE_BAD_PARAMETER("null sample");
        }
        Object sample = SampleCopy.copy(data);
        if (flowController != null && flowController.is_on_demand()) {
            synchronized (pending) {
                pending.add(sample);
            }
        } else {
            deliver(sample);
        }
    }

    private void deliver(Object sample) {
        for (DataReader r : topic.get_participant().readers_of(topic)) {
            r.receive(sample);
        }
    }

    /** Sends the samples that wait for the flow controller. */
    public void flush() {
        List<Object> out;
        synchronized (pending) {
            out = new ArrayList<Object>(pending);
            pending.clear();
            pending.notifyAll();
        }
        for (Object s : out) {
            deliver(s);
        }
    }

    /** Counts a reader that matched (delta 1) or went away (delta -1), and tells the listener. */
    public void matched(int delta) {
        PublicationMatchedStatus status = new PublicationMatchedStatus();
        synchronized (this) {
            matched += delta;
            if (delta > 0) {
                matchedTotal += delta;
            }
            status.current_count = matched;
            status.total_count = matchedTotal;
        }
        if (listener != null && (mask & StatusKind.PUBLICATION_MATCHED_STATUS) != 0) {
            listener.on_publication_matched(this, status);
        }
    }

    public synchronized void get_publication_matched_status(PublicationMatchedStatus status) {
        status.current_count = matched;
        status.total_count = matchedTotal;
    }

    /** Unacknowledged samples are those still waiting for the flow controller. */
    public void get_reliable_writer_cache_changed_status(ReliableWriterCacheChangedStatus status) {
        synchronized (pending) {
            status.unacknowledged_sample_count = pending.size();
        }
    }

    public void get_datawriter_cache_status(DataWriterCacheStatus status) {
        synchronized (pending) {
            status.sample_count = pending.size();
        }
    }

    /** Waits until no sample waits for the flow controller; sent samples count as acknowledged. */
    public void wait_for_acknowledgments(Duration_t maxWait) {
        long end = System.currentTimeMillis() + maxWait.sec * 1000L + maxWait.nanosec / 1000000;
        synchronized (pending) {
            while (!pending.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new RETCODE_ERROR("timeout: " + pending.size() + " samples not acknowledged");
                }
                try {
                    pending.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RETCODE_ERROR("interrupted");
                }
            }
        }
    }
}
