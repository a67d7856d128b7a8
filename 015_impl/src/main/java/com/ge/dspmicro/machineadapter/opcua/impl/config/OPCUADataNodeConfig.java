package com.ge.dspmicro.machineadapter.opcua.impl.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents the structure for the DataNode xml element: the name the machine gateway gives the node and
 * the node's OPC UA id as "namespaceIndex:identifier".
 */
@XmlRootElement(name = "DataNode") //$NON-NLS-1$
@XmlAccessorType(XmlAccessType.FIELD)
public class OPCUADataNodeConfig {

	/**
	 * The node name
	 */
	@XmlElement(name = "Name") //$NON-NLS-1$
	private String name;

	/**
	 * The OPC UA node id, e.g. "2:Temperature"
	 */
	@XmlElement(name = "NodeId") //$NON-NLS-1$
	private String nodeId;

	/**
	 * Null when the Name element is missing from the XML.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The raw text from the XML, e.g. "2:Temperature"; null when the NodeId element is missing.
	 */
	public String getNodeId() {
		return nodeId;
	}
}
