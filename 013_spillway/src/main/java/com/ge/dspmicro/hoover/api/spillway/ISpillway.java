package com.ge.dspmicro.hoover.api.spillway;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;

import java.util.List;

/**
 * A spillway: takes the data of the subscriptions it names on towards a river.
 */
public interface ISpillway {

    String getName();

    List<IDataSubscription> getDataSubscriptions();
}
