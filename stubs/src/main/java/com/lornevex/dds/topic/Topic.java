// Stand-in for the DDS middleware API, not served: a named topic of one data type.
package com.lornevex.dds.topic;

import com.lornevex.dds.domain.DomainParticipant;

/** A named topic of one registered data type; samples travel between the topics of a name in a domain. */
public class Topic extends TopicDescription {
    private final TypeSupportImpl typeSupport;

    public Topic(DomainParticipant participant, String name, String typeName, TypeSupportImpl typeSupport) {
        super(participant, name, typeName);
        this.typeSupport = typeSupport;
    }

    public TypeSupportImpl get_type_support() { return typeSupport; }

    public Topic get_topic() { return this; }

    public boolean accepts(Object sample) { return true; }
}
