// Stand-in for the DDS middleware API, not served: a QoS policy kind.
package com.lornevex.dds.infrastructure;

/** Kinds of this QoS policy. */
public enum PublishModeQosPolicyKind {
    SYNCHRONOUS_PUBLISH_MODE_QOS, ASYNCHRONOUS_PUBLISH_MODE_QOS;
}
