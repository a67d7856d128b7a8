// Stand-in for the DDS middleware API, not served: the subscriber of a participant's readers.
package com.lornevex.dds.subscription;

import com.lornevex.dds.domain.DomainParticipant;

/** Groups the readers of a participant. */
public class Subscriber {
    private final DomainParticipant participant;

    public Subscriber(DomainParticipant participant) { this.participant = participant; }

    public DomainParticipant get_participant() { return participant; }

    /** @return this subscriber's reader of the topic name, or null */
    public DataReader lookup_datareader(String topicName) {
        for (DataReader r : participant.get_readers()) {
            if (r.get_subscriber() == this && r.get_topicdescription().get_name().equals(topicName)) {
                return r;
            }
        }
        return null;
    }
}
