// Stand-in for the DDS middleware API, not served: the QoS of a participant.
package com.lornevex.dds.domain;

import com.lornevex.dds.infrastructure.Duration_t;
import com.lornevex.dds.infrastructure.PropertyQosPolicy;
import com.lornevex.dds.infrastructure.StringSeq;

/** QoS of a participant: discovery, transports, properties and limits (kept, not acted on in-process). */
public class DomainParticipantQos {
    /** Participant resource limits. */
    public static class ResourceLimits {
        public int participant_property_string_max_length = 2048;
        public int type_object_max_serialized_length = 3072;
    }

    /** Discovery peers and transports. */
    public static class Discovery {
        public StringSeq initial_peers = new StringSeq();
        public StringSeq multicast_receive_addresses = new StringSeq();
        public StringSeq enabled_transports = new StringSeq();
        public boolean accept_unknown_peers = true;
    }

    /** Discovery timing. */
    public static class DiscoveryConfig {
        public Duration_t max_liveliness_loss_detection_period = new Duration_t(60, 0);
        public Duration_t participant_liveliness_assert_period = new Duration_t(30, 0);
        public Duration_t participant_liveliness_lease_duration = new Duration_t(100, 0);
    }

    /** Data for type plugins. */
    public static class TypeSupport {
        public Object plugin_data;
    }

    /** Built-in transports as a bit mask. */
    public static class TransportBuiltin {
        public int mask = 1;
    }

    public ResourceLimits resource_limits = new ResourceLimits();
    public Discovery discovery = new Discovery();
    public DiscoveryConfig discovery_config = new DiscoveryConfig();
    public TypeSupport type_support = new TypeSupport();
    public TransportBuiltin transport_builtin = new TransportBuiltin();
    public PropertyQosPolicy property = new PropertyQosPolicy();

    public String toString() {
        return "DomainParticipantQos[peers=" + discovery.initial_peers + ", transports=" + discovery.enabled_transports
                + ", mask=" + transport_builtin.mask + ", properties=" + property.value + "]";
    }
}
