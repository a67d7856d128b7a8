// Stand-in for the DDS middleware API, not served: the QoS of a writer.
package com.lornevex.dds.publication;

import com.lornevex.dds.infrastructure.Duration_t;
import com.lornevex.dds.infrastructure.DurabilityQosPolicyKind;
import com.lornevex.dds.infrastructure.HistoryQosPolicyKind;
import com.lornevex.dds.infrastructure.PublishModeQosPolicyKind;
import com.lornevex.dds.infrastructure.ReliabilityQosPolicyKind;
import com.lornevex.dds.infrastructure.ResourceLimitsQosPolicy;
import com.lornevex.dds.infrastructure.StringSeq;

/** QoS of a writer; in-process only publish_mode is acted on, the rest is kept. */
public class DataWriterQos {
    /** Synchronous or asynchronous sending, and the flow controller of the latter. */
    public static class PublishMode {
        public PublishModeQosPolicyKind kind = PublishModeQosPolicyKind.SYNCHRONOUS_PUBLISH_MODE_QOS;
        public String flow_controller_name;
    }

    /** How long samples live. */
    public static class Lifespan {
        public Duration_t duration = new Duration_t(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /** How many samples are kept. */
    public static class History {
        public HistoryQosPolicyKind kind = HistoryQosPolicyKind.KEEP_LAST_HISTORY_QOS;
        public int depth = 1;
    }

    /** Transports used. */
    public static class TransportSelection {
        public StringSeq enabled_transports = new StringSeq();
    }

    /** What happens to unregistered instances. */
    public static class WriterDataLifecycle {
        public boolean autodispose_unregistered_instances = true;
    }

    /** Batching of samples. */
    public static class Batch {
        public boolean enable;
    }

    /** Reliability. */
    public static class Reliability {
        public ReliabilityQosPolicyKind kind = ReliabilityQosPolicyKind.RELIABLE_RELIABILITY_QOS;
        public Duration_t max_blocking_time = new Duration_t(0, 100000000);
    }

    /** Durability. */
    public static class Durability {
        public DurabilityQosPolicyKind kind = DurabilityQosPolicyKind.VOLATILE_DURABILITY_QOS;
    }

    /** Reliable protocol settings. */
    public static class RtpsReliableWriter {
        public int high_watermark = 1;
        public int low_watermark = 0;
        public int heartbeats_per_max_samples = 8;
        public Duration_t heartbeat_period = new Duration_t(3, 0);
        public Duration_t fast_heartbeat_period = new Duration_t(3, 0);
        public int max_heartbeat_retries = 10;
        public int max_bytes_per_nack_response = 131072;
    }

    /** Protocol settings. */
    public static class Protocol {
        public RtpsReliableWriter rtps_reliable_writer = new RtpsReliableWriter();
    }

    public PublishMode publish_mode = new PublishMode();
    public Lifespan lifespan = new Lifespan();
    public History history = new History();
    public TransportSelection transport_selection = new TransportSelection();
    public WriterDataLifecycle writer_data_lifecycle = new WriterDataLifecycle();
    public Batch batch = new Batch();
    public Reliability reliability = new Reliability();
    public Durability durability = new Durability();
    public Protocol protocol = new Protocol();
    public ResourceLimitsQosPolicy resource_limits = new ResourceLimitsQosPolicy();

    public String toString() {
        return "DataWriterQos[" + reliability.kind + ", " + history.kind + "/" + history.depth + ", " + durability.kind
                + ", " + publish_mode.kind + "]";
    }
}
