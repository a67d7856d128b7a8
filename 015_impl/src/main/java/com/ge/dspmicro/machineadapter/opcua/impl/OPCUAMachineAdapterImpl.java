/*
 * Connects the machine gateway to one OPC UA server. Activation loads the XML configuration and
 * sets up the shared client. It then registers every data node, including nodes named only under a
 * subscription, in one map keyed by UUID, builds the subscriptions and tries a first connection.
 * Reads and writes look the node up in that map and connect first. Deactivation deletes the
 * subscriptions and disconnects. The node map is concurrent, so lookups need no lock.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;

import com.galbevo.ua.ServiceException;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUADataNodeConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUAMachineAdapterConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUASubscriptionConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterInfo;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.transport.security.SecurityMode;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A machine adapter for one OPC UA server: its configuration file (the XML form of OPCUAMachineAdapterConfig, named
 * by the "configFile" property of its configuration) gives the server URI, the data nodes and the subscriptions; the
 * machine gateway reads and writes the nodes through it and listens to its subscriptions.
 */
@Component(name = OPCUAMachineAdapterImpl.SERVICE_PID, configurationPolicy = ConfigurationPolicy.require,
		provide = { IMachineAdapter.class, ISubscriptionMachineAdapter.class })
public class OPCUAMachineAdapterImpl implements ISubscriptionMachineAdapter {

	// Component name, also used as the configuration PID; under the required policy the component
	// only activates once such a configuration exists.
	public static final String SERVICE_PID = "com.ge.dspmicro.machineadapter.opcua"; //$NON-NLS-1$

	/** The property of the configuration that names the XML configuration file. */
	public static final String CONFIG_FILE = "configFile"; //$NON-NLS-1$

	private static Logger _logger = LoggerFactory.getLogger(OPCUAMachineAdapterImpl.class);

	// A fresh random id per instance, passed to every node this adapter creates.
	private final UUID id = UUID.randomUUID();
	// Set in activate from the client configuration's application name, and used in connection
	// messages; null before activation.
	private MachineAdapterInfo info;
	private final OPCUAClientImpl opcUaClient = new OPCUAClientImpl();
	// Holds top-level nodes and subscription nodes alike, so readData and writeData reach both.
	private final Map<UUID, OPCUADataNode> dataNodes = new ConcurrentHashMap<UUID, OPCUADataNode>();
	// Filled only in activate, then read by the copying getter and by deactivate.
	private final List<IDataSubscription> subscriptions = new ArrayList<IDataSubscription>();

	@Activate
	public void activate(ComponentContext ctx) {
		// Throws ClassCastException if the property is not a String. A missing property gives
		// null, which loadConfig turns into an OPCUAException.
		String configFile = (String) ctx.getProperties().get(CONFIG_FILE);
		// A failed load throws an unchecked OPCUAException out of activate, so nothing below runs.
		OPCUAMachineAdapterConfig config = loadConfig(configFile);
		// Must come before the connect below, whose warning reads info.getName().
		info = new MachineAdapterInfo(config.getClientConfig().getAppName());
		// The client gets its configuration before any node is added or any connection is tried.
		opcUaClient.setAdapterConfig(config.getClientConfig());
		// Connections are always made with no message security.
		opcUaClient.setSecurityMode(SecurityMode.NONE);

		// Either list may be missing from the XML; null is skipped rather than treated as an
		// error.
		if (config.getDataNodeConfigs() != null) {
			for (OPCUADataNodeConfig nodeConfig : config.getDataNodeConfigs()) {
				addNode(nodeConfig);
			}
		}
		if (config.getSubscriptionConfigs() != null) {
			for (OPCUASubscriptionConfig subscriptionConfig : config.getSubscriptionConfigs()) {
				List<OPCUADataNode> nodes = new ArrayList<OPCUADataNode>();
				if (subscriptionConfig.getDataNodes() != null) {
					for (OPCUADataNodeConfig nodeConfig : subscriptionConfig.getDataNodes()) {
						// Subscription nodes go into the same map and client as top-level ones, so
						// they can also be read and written directly.
						nodes.add(addNode(nodeConfig));
					}
				}
				// Each subscription gets this adapter, its name, its publishing interval and its
				// nodes in configuration order.
				subscriptions.add(new OPCUASubscription(this, subscriptionConfig.getName(),
						subscriptionConfig.getPublishingInterval(), nodes));
			}
		}

		// A server that is not up yet is tried again on the next read or write.
		try {
			opcUaClient.connect();
		} catch (OPCUAException e) {
			_logger.warn(Messages.getString("OPCUAMachineAdapterImpl.not_connected", info.getName(), e.getMessage())); //$NON-NLS-1$
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// A failure deleting one subscription is logged and stops neither the others nor the
		// disconnect. The cast relies on every entry having been built in activate.
		for (IDataSubscription subscription : subscriptions) {
			try {
				((OPCUASubscription) subscription).onDelete();
			} catch (ServiceException e) {
				_logger.error(Messages.getString("OPCUAMachineAdapterImpl.error_deleting_subscription", subscription.getName()), e); //$NON-NLS-1$
			}
		}
		opcUaClient.disconnect();
	}

	private OPCUAMachineAdapterConfig loadConfig(String configFile) {
		// JAXB finds its implementation through the context class loader: the bundle's own.
		Thread thread = Thread.currentThread();
		// Saved so the caller's loader is restored in finally, whether unmarshalling succeeds or
		// throws.
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(getClass().getClassLoader());
		try {
			return (OPCUAMachineAdapterConfig) JAXBContext.newInstance(OPCUAMachineAdapterConfig.class)
					.createUnmarshaller().unmarshal(new File(configFile));
		} catch (JAXBException | RuntimeException e) {
			throw new OPCUAException(Messages.getString("OPCUAMachineAdapterImpl.error_loading_config", configFile), e); //$NON-NLS-1$
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	private OPCUADataNode addNode(OPCUADataNodeConfig nodeConfig) {
		// Each call makes a new node object; it is stored under that node's UUID, not under its
		// configured name.
		OPCUADataNode node = new OPCUADataNode(id, nodeConfig.getName(), nodeConfig.getNodeId());
		dataNodes.put(node.getNodeId(), node);
		opcUaClient.addDataNode(node);
		return node;
	}

	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public MachineAdapterInfo getInfo() {
		return info;
	}

	@Override
	public List<PDataNode> getNodes() {
		// Returns a snapshot copy; changing it does not change the adapter's nodes.
		return new ArrayList<PDataNode>(dataNodes.values());
	}

	@Override
	public List<IDataSubscription> getSubscriptions() {
		// A copy as well, so callers cannot add or remove the adapter's subscriptions.
		return new ArrayList<IDataSubscription>(subscriptions);
	}

	// Returns the live client, not a copy, so callers share its connection state with the adapter.
	public OPCUAClientImpl getOpcUaClient() {
		return opcUaClient;
	}

	@Override
	public PDataValue readData(UUID nodeId) throws MachineAdapterException {
		OPCUADataNode node = connectedNode(nodeId);
		DataValue value = opcUaClient.readDataValue(node);
		// A null result means the read failed. It is reported as an exception, not as a value of
		// BAD quality.
		if (value == null) {
			throw new MachineAdapterException(Messages.getString("OPCUAMachineAdapterImpl.read_failed", node.getName())); //$NON-NLS-1$
		}
		return toPDataValue(nodeId, value);
	}

	@Override
	public void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException {
		OPCUADataNode node = connectedNode(nodeId);
		// A false return from the client becomes an exception naming the node.
		if (!opcUaClient.writeDataValue(node, value.getValue())) {
			throw new MachineAdapterException(Messages.getString("OPCUAMachineAdapterImpl.write_failed", node.getName())); //$NON-NLS-1$
		}
	}

	/** The adapter's node of that id, with the client connected to the server. */
	private OPCUADataNode connectedNode(UUID nodeId) throws MachineAdapterException {
		OPCUADataNode node = dataNodes.get(nodeId);
		// Unknown ids fail before any connection is attempted.
		if (node == null) {
			throw new MachineAdapterException(Messages.getString("OPCUAMachineAdapterImpl.node_not_found", nodeId)); //$NON-NLS-1$
		}
		try {
			// Runs before every read and write. A failure becomes a checked
			// MachineAdapterException that keeps the cause.
			opcUaClient.connect();
		} catch (OPCUAException e) {
			throw new MachineAdapterException(Messages.getString("OPCUAMachineAdapterImpl.not_connected", info.getName(), e.getMessage()), e); //$NON-NLS-1$
		}
		return node;
	}

	/** The gateway's form of a value the server gave for the node; an UInt32 becomes a Long again. */
	public PDataValue toPDataValue(UUID nodeId, DataValue dataValue) {
		// A null DataValue or a missing inner value gives a null value rather than a
		// NullPointerException.
		Object value = dataValue == null || dataValue.getValue() == null ? null : dataValue.getValue().getValue();
		// For example, an UnsignedInteger of 4000000000, too large for an int, becomes the long
		// 4000000000.
		if (value instanceof UnsignedInteger) {
			value = ((UnsignedInteger) value).longValue();
		}
		OPCUADataNode node = nodeId == null ? null : dataNodes.get(nodeId);
		StatusCode status = dataValue == null ? null : dataValue.getStatusCode();
		// A missing status counts as GOOD. Otherwise good maps to GOOD, uncertain to UNCERTAIN and
		// anything else to BAD.
		PQuality.QualityEnum quality = status == null || status.isGood() ? PQuality.QualityEnum.GOOD
				: status.isUncertain() ? PQuality.QualityEnum.UNCERTAIN : PQuality.QualityEnum.BAD;
		// Also works for ids not in the map; the name is then null.
		return new PDataValue(node == null ? null : node.getName(), nodeId, new PEnvelope(value),
				quality);
	}
}
