// Stand-in for the DDS middleware API, not served: a list of discovery data.
package com.lornevex.dds.domain.builtin;

import com.lornevex.dds.util.LoanableSequence;

/** A list of ParticipantBuiltinTopicData. */
@SuppressWarnings("serial")
public class ParticipantBuiltinTopicDataSeq extends LoanableSequence {
    public ParticipantBuiltinTopicDataSeq() { super(ParticipantBuiltinTopicData.class); }
}
