/*
 * Stand-in for the OPC UA client SDK, not served: only what the OPC UA machine adapter calls, over the in-process
 * stand-in server (standin.opcua.OpcUaServer).
 */
package com.galbevo.ua.client;

import com.galbevo.ua.ApplicationIdentity;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.UaCertificateValidator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.transport.security.SecurityMode;

import standin.opcua.OpcUaServer;

/** A client of one OPC UA server, named by its endpoint URI: reads, writes and subscriptions. */
public class UaClient {

	private final URI uri;
	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();
	private final BiConsumer<NodeId, DataValue> watcher = new BiConsumer<NodeId, DataValue>() {
		@Override
		public void accept(NodeId nodeId, DataValue value) {
			for (Subscription subscription : subscriptions) {
				subscription.dataChanged(nodeId, value);
			}
		}
	};
	private SecurityMode securityMode = SecurityMode.NONE;
	private ApplicationIdentity applicationIdentity;
	private UaCertificateValidator certificateValidator;
	private volatile OpcUaServer server;

	public UaClient(String uri) throws URISyntaxException {
		this.uri = new URI(uri);
	}

	public URI getUri() {
		return uri;
	}

	public void setSecurityMode(SecurityMode securityMode) {
		this.securityMode = securityMode;
	}

	public void setApplicationIdentity(ApplicationIdentity applicationIdentity) {
		this.applicationIdentity = applicationIdentity;
	}

	public void setCertificateValidator(UaCertificateValidator certificateValidator) {
		this.certificateValidator = certificateValidator;
	}

	public boolean isConnected() {
		OpcUaServer current = server;
		return current != null && current.isRunning();
	}

	public void connect() throws ServiceException {
		OpcUaServer found = OpcUaServer.at(uri);
		if (found == null) {
			throw new ServiceException("No OPC UA server at " + uri);
		}
		disconnect();
		found.watch(watcher);
		server = found;
	}

	public void disconnect() {
		OpcUaServer current = server;
		if (current != null) {
			current.unwatch(watcher);
			server = null;
		}
	}

	public DataValue readValue(NodeId nodeId) throws ServiceException, StatusException {
		DataValue value = connected().read(nodeId);
		if (value == null) {
			throw new StatusException("Unknown node " + nodeId, StatusCode.BAD);
		}
		return value;
	}

	public boolean writeValue(NodeId nodeId, Variant value) throws ServiceException, StatusException {
		OpcUaServer current = connected();
		if (current.read(nodeId) == null) {
			throw new StatusException("Unknown node " + nodeId, StatusCode.BAD);
		}
		current.write(nodeId, value);
		return true;
	}

	public boolean hasSubscription(UnsignedInteger subscriptionId) {
		for (Subscription subscription : subscriptions) {
			if (subscription.getSubscriptionId().equals(subscriptionId)) {
				return true;
			}
		}
		return false;
	}

	public Subscription addSubscription(Subscription subscription) throws ServiceException, StatusException {
		connected();
		subscriptions.add(subscription);
		return subscription;
	}

	public void removeSubscription(Subscription subscription) throws ServiceException {
		subscriptions.remove(subscription);
	}

	private OpcUaServer connected() throws ServiceException {
		if (!isConnected()) {
			throw new ServiceException("Not connected to " + uri);
		}
		return server;
	}
}
