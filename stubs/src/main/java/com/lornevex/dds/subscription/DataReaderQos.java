// Stand-in for the DDS middleware API, not served: the QoS of a reader.
package com.lornevex.dds.subscription;

import com.lornevex.dds.infrastructure.DurabilityQosPolicyKind;
import com.lornevex.dds.infrastructure.HistoryQosPolicyKind;
import com.lornevex.dds.infrastructure.ReliabilityQosPolicyKind;
import com.lornevex.dds.infrastructure.StringSeq;

/** QoS of a reader; in-process it is kept, not acted on. */
public class DataReaderQos {
    /** How many samples are kept. */
    public static class History {
        public HistoryQosPolicyKind kind = HistoryQosPolicyKind.KEEP_LAST_HISTORY_QOS;
        public int depth = 1;
    }

    /** Transports used. */
    public static class TransportSelection {
        public StringSeq enabled_transports = new StringSeq();
    }

    /** Reliability. */
    public static class Reliability {
        public ReliabilityQosPolicyKind kind = ReliabilityQosPolicyKind.BEST_EFFORT_RELIABILITY_QOS;
    }

    /** Durability. */
    public static class Durability {
        public DurabilityQosPolicyKind kind = DurabilityQosPolicyKind.VOLATILE_DURABILITY_QOS;
    }

    public History history = new History();
    public TransportSelection transport_selection = new TransportSelection();
    public Reliability reliability = new Reliability();
    public Durability durability = new Durability();

    public String toString() {
        return "DataReaderQos[" + reliability.kind + ", " + history.kind + "/" + history.depth + ", " + durability.kind + "]";
    }
}
