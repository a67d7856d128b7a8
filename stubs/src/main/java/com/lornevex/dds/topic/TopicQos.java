// Stand-in for the DDS middleware API, not served: the QoS of a topic.
package com.lornevex.dds.topic;

/** QoS of a topic; the in-process stand-in keeps none. */
public class TopicQos {
    public String toString() { return "TopicQos"; }
}
