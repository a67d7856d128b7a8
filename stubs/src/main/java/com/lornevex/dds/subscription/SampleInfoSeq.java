// Stand-in for the DDS middleware API, not served: a list of sample infos.
package com.lornevex.dds.subscription;

import com.lornevex.dds.util.LoanableSequence;

/** A list of SampleInfo. */
@SuppressWarnings("serial")
public class SampleInfoSeq extends LoanableSequence {
    public SampleInfoSeq() { super(SampleInfo.class); }
}
