// Stand-in for the DDS middleware API, not served: a QoS policy kind.
package com.lornevex.dds.infrastructure;

/** Kinds of this QoS policy. */
public enum HistoryQosPolicyKind {
    KEEP_LAST_HISTORY_QOS, KEEP_ALL_HISTORY_QOS;
}
