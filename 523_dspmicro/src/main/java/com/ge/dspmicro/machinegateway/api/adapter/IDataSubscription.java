package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.util.List;
import java.util.UUID;

/**
 * A set of data nodes that an adapter reports to its listeners at an update interval.
 */
public interface IDataSubscription {

    /**
     * A subscription has both a UUID and a name; the gateway's listener methods pick subscriptions
     * by string.
     */
    UUID getId();

    String getName();

    int getUpdateInterval();

    List<PDataNode> getSubscriptionNodes();

    void addDataSubscriptionListener(IDataSubscriptionListener listener);

    void removeDataSubscriptionListener(IDataSubscriptionListener listener);

    List<IDataSubscriptionListener> getDataSubscriptionListeners();
}
