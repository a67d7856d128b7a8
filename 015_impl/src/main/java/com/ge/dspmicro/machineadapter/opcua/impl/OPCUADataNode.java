/*
 * Extends the gateway data node with the OPC UA address of a point, kept as a string for lookups
 * and as a parsed NodeId for the server.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.util.UUID;

import org.opcfoundation.ua.builtintypes.NodeId;

/**
 * Holds a node id both as the "ns:identifier" string and as a parsed NodeId; the three-argument
 * constructor fills both, and a copy of an OPC UA node takes both from it.
 */
public class OPCUADataNode extends PDataNode {
    private String clientNodeId;
    private NodeId serverNodeId;

    public OPCUADataNode(UUID machineAdapterId, String name) {
        super(machineAdapterId, name);
    }

    /**
     * Name, node id, description and engineering unit are copied from any data node. The two OPC
     * UA fields are copied only from another OPCUADataNode and stay null otherwise.
     */
    public OPCUADataNode(UUID machineAdapterId, PDataNode node) {
        super(machineAdapterId, node.getName(), node.getNodeId());
        super.setDescription(node.getDescription());
        super.setEngineeringUnit(node.getEngineeringUnit());
        if (node instanceof OPCUADataNode) {
            this.clientNodeId = ((OPCUADataNode) node).getOpcUaNodeId();
            this.serverNodeId = ((OPCUADataNode) node).getServerNodeId();
        }
    }

    public OPCUADataNode(UUID machineAdapterId, String name, String clientNodeId) {
        super(machineAdapterId, name);
        this.clientNodeId = clientNodeId;
        this.serverNodeId = createNodeId(clientNodeId);
    }

    public String getOpcUaNodeId() {
        return clientNodeId;
    }

    /**
     * Only the string form changes; the parsed NodeId keeps its old value until setServerNodeId is
     * called too.
     */
    public void setOpcUaNodeId(String opcUaStringId) {
        this.clientNodeId = opcUaStringId;
    }

    public NodeId getServerNodeId() {
        return serverNodeId;
    }

    public void setServerNodeId(NodeId serverNodeId) {
        this.serverNodeId = serverNodeId;
    }

    /**
     * Splits at the first colon only. "3:Boiler:Temp" gives namespace 3 with identifier
     * "Boiler:Temp". "Temp" has no colon and throws OPCUAException, and "x:Temp" throws
     * NumberFormatException.
     */
    private NodeId createNodeId(String stringId) {
        NodeId nodeId = null;
        int firstColon = stringId.indexOf(':');
        if (firstColon == -1) {
            throw new OPCUAException(Messages.getString("OPCUADataNode.invalid_node_string_id", stringId)); //$NON-NLS-1$
        }
        int nsIndex = Integer.parseInt(stringId.substring(0, firstColon));
        String newStringId = stringId.substring(firstColon + 1);
        nodeId = new NodeId(nsIndex, newStringId);
        return nodeId;
    }
}
