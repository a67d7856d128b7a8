// Stand-in for the DDS middleware API, not served: a list of discovery data.
package com.lornevex.dds.publication.builtin;

import com.lornevex.dds.util.LoanableSequence;

/** A list of PublicationBuiltinTopicData. */
@SuppressWarnings("serial")
public class PublicationBuiltinTopicDataSeq extends LoanableSequence {
    public PublicationBuiltinTopicDataSeq() { super(PublicationBuiltinTopicData.class); }
}
