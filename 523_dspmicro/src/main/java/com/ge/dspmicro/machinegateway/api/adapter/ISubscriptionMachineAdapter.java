package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;

/**
 * A machine adapter that also pushes node values through data subscriptions.
 */
public interface ISubscriptionMachineAdapter extends IMachineAdapter {

    /**
     * Plain adapters offer no subscriptions; this is the only way to reach them.
     */
    List<IDataSubscription> getSubscriptions();
}
