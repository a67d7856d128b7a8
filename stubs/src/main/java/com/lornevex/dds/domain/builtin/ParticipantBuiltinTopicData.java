// Stand-in for the DDS middleware API, not served: what discovery tells of a remote entity.
package com.lornevex.dds.domain.builtin;

import com.lornevex.dds.infrastructure.LocatorSeq;

/** What discovery tells of a remote entity: where it is reached. */
public class ParticipantBuiltinTopicData {
    public LocatorSeq metatraffic_unicast_locators = new LocatorSeq();
}
