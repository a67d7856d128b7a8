// Stand-in for the DDS middleware API, not served: what discovery tells of a remote entity.
package com.lornevex.dds.subscription.builtin;

import com.lornevex.dds.infrastructure.LocatorSeq;

/** What discovery tells of a remote entity: where it is reached. */
public class SubscriptionBuiltinTopicData {
    /**
     * Only locators are kept; the DDS discovery data also carry the key, topic and type names and
     * QoS.
     */
    public LocatorSeq unicast_locators = new LocatorSeq();
}
