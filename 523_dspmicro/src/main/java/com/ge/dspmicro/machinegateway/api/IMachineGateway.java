package com.ge.dspmicro.machinegateway.api;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.UUID;

/**
 * The machine gateway: one access point to the data nodes of all machine adapters and to their
 * data subscriptions.
 */
public interface IMachineGateway {

    /**
     * Adapters and data nodes of every adapter are reached through this one gateway.
     */
    List<IMachineAdapter> getMachineAdapters();

    List<PDataNode> getDataNodes();

    PDataValue readData(UUID nodeId) throws MachineGatewayException;

    void writeData(UUID nodeId, PDataValue value) throws MachineGatewayException;

    /**
     * Subscriptions are named by string here, while IDataSubscription also has a UUID.
     */
    void addDataSubscriptionListener(List<String> subscriptions, IDataSubscriptionListener listener)
            throws MachineGatewayException;

    void removeDataSubscriptionListener(List<String> subscriptions, IDataSubscriptionListener listener)
            throws MachineGatewayException;
}
