// Stand-in for the DDS middleware API, not served: a list of discovery data.
package com.lornevex.dds.subscription.builtin;

import com.lornevex.dds.util.LoanableSequence;

/** A list of SubscriptionBuiltinTopicData. */
@SuppressWarnings("serial")
public class SubscriptionBuiltinTopicDataSeq extends LoanableSequence {
    public SubscriptionBuiltinTopicDataSeq() { super(SubscriptionBuiltinTopicData.class); }
}
