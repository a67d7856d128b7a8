package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.UUID;

/**
 * Receives the values a data subscription reports.
 */
public interface IDataSubscriptionListener {

    /**
     * The reporting adapter is passed in, so one listener can serve the subscriptions of several
     * adapters.
     */
    void onDataUpdate(IMachineAdapter machineAdapter, List<PDataValue> values);

    /** The adapter deleted the subscription of that id; a listener that keeps nothing per subscription ignores it. */
    default void onSubscriptionDelete(IMachineAdapter machineAdapter, UUID subscriptionId) {
    }
}
