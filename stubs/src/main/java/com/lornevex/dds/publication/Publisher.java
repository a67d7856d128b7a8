// Stand-in for the DDS middleware API, not served: the publisher of a participant's writers.
package com.lornevex.dds.publication;

import com.lornevex.dds.domain.DomainParticipant;

/** Groups the writers of a participant. */
public class Publisher {
    private final DomainParticipant participant;

    public Publisher(DomainParticipant participant) { this.participant = participant; }

    public DomainParticipant get_participant() { return participant; }
}
