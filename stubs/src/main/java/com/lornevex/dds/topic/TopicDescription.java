// Stand-in for the DDS middleware API, not served: what readers read from: a topic or a filtered topic.
package com.lornevex.dds.topic;

import com.lornevex.dds.domain.DomainParticipant;

/** What a reader reads from: a topic, or a topic seen through a content filter. */
public abstract class TopicDescription {
    private final DomainParticipant participant;
    private final String name;
    private final String typeName;

    protected TopicDescription(DomainParticipant participant, String name, String typeName) {
        this.participant = participant;
        this.name = name;
        this.typeName = typeName;
    }

    public String get_name() { return name; }

    public String get_type_name() { return typeName; }

    public DomainParticipant get_participant() { return participant; }

    /** @return the topic the samples travel on */
    public abstract Topic get_topic();

    /** @return true if a reader of this description receives the sample */
    public abstract boolean accepts(Object sample);
}
