package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;

/**
 * Receives the values a data subscription reports.
 */
public interface IDataSubscriptionListener {

    void onDataUpdate(IMachineAdapter machineAdapter, List<PDataValue> values);
}
