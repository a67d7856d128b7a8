package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * The run state of a data subscription.
 */
public enum DataSubscriptionState {
    /**
     * Renaming a constant changes what name() and valueOf use.
     */
    NotStarted, Started, Stopped
}
