// Stand-in for the DDS middleware API, not served: the name of a discovery topic.
package com.lornevex.dds.subscription.builtin;

/** Names the builtin discovery topic of this data. */
public final class SubscriptionBuiltinTopicDataTypeSupport {
    public static final String SUBSCRIPTION_TOPIC_NAME = "DCPSSubscription";

    private SubscriptionBuiltinTopicDataTypeSupport() { }
}
