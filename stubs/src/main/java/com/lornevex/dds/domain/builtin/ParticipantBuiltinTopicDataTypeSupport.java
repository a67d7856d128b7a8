// Stand-in for the DDS middleware API, not served: the name of a discovery topic.
package com.lornevex.dds.domain.builtin;

/** Names the builtin discovery topic of this data. */
public final class ParticipantBuiltinTopicDataTypeSupport {
    public static final String PARTICIPANT_TOPIC_NAME = "DCPSParticipant";

    private ParticipantBuiltinTopicDataTypeSupport() { }
}
