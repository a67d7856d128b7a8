package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.UUID;

/**
 * A machine adapter: gives the machine gateway the data nodes of one machine to read and write.
 */
public interface IMachineAdapter {

    UUID getId();

    MachineAdapterInfo getInfo();

    List<PDataNode> getNodes();

    /**
     * Read and write failures are checked here, unlike the gateway's unchecked
     * MachineGatewayException.
     */
    PDataValue readData(UUID nodeId) throws MachineAdapterException;

    void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException;
}
