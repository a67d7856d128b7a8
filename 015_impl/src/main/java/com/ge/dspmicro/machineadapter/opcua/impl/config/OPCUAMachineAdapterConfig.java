package com.ge.dspmicro.machineadapter.opcua.impl.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents the structure for the OPCUAMachineAdapterConfig xml element. It can be marshalled into and
 * out of an xml representation. It contains the data nodes that are associated with this machine adapter. In addition,
 * it contains the client specific configuration.
 *
 */
@XmlRootElement(name = "OPCUAMachineAdapterConfig") //$NON-NLS-1$
@XmlAccessorType(XmlAccessType.FIELD)
public class OPCUAMachineAdapterConfig {

	/**
	 * The client configuration
	 */
	@XmlElement(name = "OPCUAClientConfig") //$NON-NLS-1$
	private OPCUAClientConfig clientConfig;

	/**
	 * List of non-subscription data nodes
	 */
	@XmlElementWrapper(name = "DataNodeConfigs") //$NON-NLS-1$
	@XmlElement(name = "DataNode") //$NON-NLS-1$
	private List<OPCUADataNodeConfig> dataNodeConfigs;

	/**
	 * List of subscription data node configurations
	 */
	@XmlElementWrapper(name = "DataSubscriptionConfigs") //$NON-NLS-1$
	@XmlElement(name = "DataSubscriptionConfig") //$NON-NLS-1$
	private List<OPCUASubscriptionConfig> subscriptionConfigs;

	/**
	 * Gets the client configuration
	 * 
	 * @return client configuration
	 */
	public OPCUAClientConfig getClientConfig() {
		// Returns null when the OPCUAClientConfig element is absent from the XML, so callers
		// should check before dereferencing.
		return clientConfig;
	}

	/**
	 * Sets the client configuration
	 * 
	 * @param clientConfig client configuration
	 */
	public void setClientConfig(OPCUAClientConfig clientConfig) {
		this.clientConfig = clientConfig;
	}

	/**
	 * Gets the list of non-subscription data node configurations
	 * 
	 * @return data node configurations
	 */
	public List<OPCUADataNodeConfig> getDataNodeConfigs() {
		// Returns null when the DataNodeConfigs wrapper is absent. With JAXB wrappers, an empty
		// wrapper element may still yield an empty list rather than null, so callers should handle
		// both.
		return dataNodeConfigs;
	}

	/**
	 * Sets the list of non-subscription data node configurations
	 * 
	 * @param dataNodeConfigs data node configurations
	 */
	public void setDataNodeConfigs(List<OPCUADataNodeConfig> dataNodeConfigs) {
		// The list is stored by reference, so later changes to the caller's list show up here and
		// are marshalled too.
		this.dataNodeConfigs = dataNodeConfigs;
	}

	/**
	 * Gets the list of data node subscription configurations
	 * 
	 * @return data node subscription configurations
	 */
	public List<OPCUASubscriptionConfig> getSubscriptionConfigs() {
		// Returns null when the DataSubscriptionConfigs wrapper is missing. Node lists in the two
		// sections are independent, so the same node may appear in both.
		return subscriptionConfigs;
	}

	/**
	 * Sets the list of data node subscription configurations
	 * 
	 * @param configs data node subscription configurations
	 */
	public void setSubscriptionConfigs(List<OPCUASubscriptionConfig> configs) {
		// The list is stored by reference, not copied.
		this.subscriptionConfigs = configs;
	}

}
