// Stand-in for the DDS middleware API, not served: a QoS policy kind.
package com.lornevex.dds.infrastructure;

/** Kinds of this QoS policy. */
public enum ReliabilityQosPolicyKind {
    BEST_EFFORT_RELIABILITY_QOS, RELIABLE_RELIABILITY_QOS;
}
