// Stand-in for the DDS middleware API, not served: a QoS policy kind.
package com.lornevex.dds.infrastructure;

/** Kinds of this QoS policy. */
public enum DurabilityQosPolicyKind {
    VOLATILE_DURABILITY_QOS, TRANSIENT_LOCAL_DURABILITY_QOS;
}
