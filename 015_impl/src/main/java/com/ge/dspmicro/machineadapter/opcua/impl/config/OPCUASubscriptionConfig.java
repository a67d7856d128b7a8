package com.ge.dspmicro.machineadapter.opcua.impl.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents the structure for the DataSubscriptionConfig xml element. It can be marshalled into and
 * out of an xml representation.
 *
 */
@XmlRootElement(name = "DataSubscriptionConfig") //$NON-NLS-1$
@XmlAccessorType(XmlAccessType.FIELD)
public class OPCUASubscriptionConfig {

	/**
	 * The subscription name
	 */
	@XmlElement(name = "Name") //$NON-NLS-1$
	private String name;

	/**
	 * Publishing interval for this configuration
	 */
	@XmlElement(name = "PublishingInterval") //$NON-NLS-1$
	private int publishingInterval;

	/**
	 * The list of data nodes that are associated with this subscription
	 */
	@XmlElement(name = "DataNode") //$NON-NLS-1$
	private List<OPCUADataNodeConfig> dataNodes;

	/**
	 * Gets the subscription name
	 *
	 * @return subscription name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the subscription name
	 *
	 * @param name subscription name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the data node publishing interval
	 *
	 * @return publishing interval
	 */
	public int getPublishingInterval() {
		// Returns 0 when the PublishingInterval element is absent, because the int field defaults
		// to 0. No range is enforced here, so negative values pass through.
		return publishingInterval;
	}

	/**
	 * Sets the publishing interval
	 *
	 * @param publishingInterval publishing interval
	 */
	public void setPublishingInterval(int publishingInterval) {
		this.publishingInterval = publishingInterval;
	}

	/**
	 * Gets the data nodes associated with this subscription
	 *
	 * @return data nodes
	 */
	public List<OPCUADataNodeConfig> getDataNodes() {
		// There is no wrapper element, so DataNode entries sit directly under
		// DataSubscriptionConfig. If there are none, this returns null rather than an empty list.
		return dataNodes;
	}

	/**
	 * Sets the list of data nodes associated with this subscription
	 *
	 * @param dataNodes data nodes
	 */
	public void setDataNodes(List<OPCUADataNodeConfig> dataNodes) {
		this.dataNodes = dataNodes;
	}

}
