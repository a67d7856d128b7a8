// Stand-in for the DDS middleware API, not served: the property list of a participant QoS.
package com.lornevex.dds.infrastructure;

/** The properties of a participant QoS. */
public class PropertyQosPolicy {
    public PropertySeq value = new PropertySeq();
}
