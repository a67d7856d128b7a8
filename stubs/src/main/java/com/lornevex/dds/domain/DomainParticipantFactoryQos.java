// Stand-in for the DDS middleware API, not served: the QoS of the participant factory.
package com.lornevex.dds.domain;

import com.lornevex.dds.infrastructure.StringSeq;

/** QoS of the participant factory. */
public class DomainParticipantFactoryQos {
    /** Per-thread resource limits. */
    public static class ResourceLimits {
        public int max_objects_per_thread = 1024;
    }

    /** Whether new entities start enabled. */
    public static class EntityFactory {
        public boolean autoenable_created_entities = true;
    }

    /** Where QoS profiles come from. */
    public static class Profile {
        public boolean ignore_environment_profile;
        public boolean ignore_resource_profile;
        public boolean ignore_user_profile;
        public StringSeq url_profile = new StringSeq();
    }

    public ResourceLimits resource_limits = new ResourceLimits();
    public EntityFactory entity_factory = new EntityFactory();
    public Profile profile = new Profile();
}
