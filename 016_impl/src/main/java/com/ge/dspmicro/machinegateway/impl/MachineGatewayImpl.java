/*
 * Keeps a registry of machine adapters, the data nodes they expose and the spillways, and uses it
 * for three jobs: routing node reads and writes to the owning adapter, attaching listeners to
 * named subscriptions, and answering end-to-end route pings. Registering an adapter indexes its
 * nodes by node id, and each indexed node carries its adapter id, so readData and writeData go
 * node id to node to adapter id to adapter. A ping walks the hops in order: gateway, adapter,
 * subscription, then spillway. Each hop reports COMPLETED or FAILED on the message, and the walk
 * stops at the first failure. Adapter add, remove and the two list getters synchronize on the
 * instance.
 */
package com.ge.dspmicro.machinegateway.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.machinegateway.api.E2EPingMessage;
import com.ge.dspmicro.machinegateway.api.IMachineGateway;
import com.ge.dspmicro.machinegateway.api.MachineGatewayException;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;
import com.ge.dspmicro.machinegateway.impl.util.MachineGatewayResources;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared under SERVICE_PID; with immediate set, the component is activated as soon as its
 * references are satisfied, not on first use.
 */
@Component(name = MachineGatewayImpl.SERVICE_PID, immediate = true)
public class MachineGatewayImpl implements IMachineGateway, IValidateRoute {

	public static final String SERVICE_PID = "com.ge.dspmicro.machinegateway";

	private static Logger _logger = LoggerFactory.getLogger(MachineGatewayImpl.class);

	/**
	 * Shared message source: each getString call looks up a key and fills in the given arguments.
	 */
	private static MachineGatewayResources _resource = MachineGatewayResources.getInstance();

	/**
	 * Spillways keyed by their name, so a second spillway with the same name replaces the first.
	 */
	private Map<String, ISpillway> spillways = new HashMap<String, ISpillway>();

	/**
	 * Registered adapters keyed by adapter id; this is the only way readData and writeData reach
	 * an adapter.
	 */
	private Map<UUID, IMachineAdapter> machineAdapters = new HashMap<UUID, IMachineAdapter>();

	/**
	 * Node index built from each adapter's nodes at registration; each node's getMachineAdapterId
	 * points back into machineAdapters.
	 */
	private Map<UUID, PDataNode> dataNodes = new HashMap<UUID, PDataNode>();

	/**
	 * Random per instance, so a new component instance reports a different route id.
	 */
	private UUID routeId = UUID.randomUUID();

	/**
	 * Activation and deactivation hold no setup or teardown; they only log at debug level.
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Machine Gateway service started.");
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Machine Gateway service deactivated.");
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Spillway Management
	// ---------------------------------------------------------------------------------------------

	@Reference(type = '*')
	public void addSpillway(ISpillway spillway) {
		// A null reference is ignored rather than stored.
		if (spillway != null) {
			spillways.put(spillway.getName(), spillway);
		}
	}

	public void removeSpillway(ISpillway spillway) {
		// Removal goes by name, so it drops whatever spillway currently holds that name.
		if (spillway != null) {
			spillways.remove(spillway.getName());
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Machine Adapter Management
	// ---------------------------------------------------------------------------------------------

	@Reference(type = '*')
	public synchronized void addMachineAdapter(IMachineAdapter machineAdapter) throws MachineGatewayException {
		// A repeated add with a known id is a no-op, so a second adapter sharing an id is never
		// registered and its nodes are not indexed.
		if (machineAdapters.containsKey(machineAdapter.getId())) {
			return;
		}

		machineAdapters.put(machineAdapter.getId(), machineAdapter);
		// Nodes are read once here; the node index reflects the adapter's node list at the moment
		// of registration.
		for (PDataNode node : machineAdapter.getNodes()) {
			dataNodes.put(node.getNodeId(), node);
		}

		String msg = _resource.getString("machineadapter.started", machineAdapter.getId());
		_logger.info(msg);
	}

	public synchronized void removeMachineAdapter(IMachineAdapter machineAdapter) {
		// Removing an adapter that was never registered does nothing.
		if (!machineAdapters.containsKey(machineAdapter.getId())) {
			return;
		}

		machineAdapters.remove(machineAdapter.getId());
		// Every node the adapter reports is dropped from the index, so reads and writes for those
		// node ids then fail with node_not_found.
		for (PDataNode node : machineAdapter.getNodes()) {
			dataNodes.remove(node.getNodeId());
		}

		String msg = _resource.getString("machineadapter.stopped", machineAdapter.getId());
		_logger.info(msg);
	}

	/**
	 * The list is a copy, so callers cannot change the registry. This method is synchronized
	 * with add and remove.
	 */
	public synchronized List<IMachineAdapter> getMachineAdapters() {
		return new ArrayList<IMachineAdapter>(machineAdapters.values());
	}

	/**
	 * Returns a copy taken under the lock, like getMachineAdapters.
	 */
	public synchronized List<PDataNode> getDataNodes() {
		return new ArrayList<PDataNode>(dataNodes.values());
	}

	public PDataValue readData(UUID nodeId) throws MachineGatewayException {
		PDataValue result = null;

		// An unknown node id throws instead of returning null.
		if (!dataNodes.containsKey(nodeId)) {
			throw new MachineGatewayException(_resource.getString("machineadapter.node_not_found", nodeId));
		}

		UUID id = dataNodes.get(nodeId).getMachineAdapterId();

		// If the owning adapter is no longer registered, no exception is raised and the method
		// returns null.
		if (machineAdapters.containsKey(id)) {
			try {
				result = machineAdapters.get(id).readData(nodeId);
			} catch (MachineAdapterException e) {
				// The adapter's exception is kept as the cause under the read_failed message.
				throw new MachineGatewayException(_resource.getString("machineadapter.read_failed"), e);
			}
		}

		return result;
	}

	public void writeData(UUID nodeId, PDataValue value) throws MachineGatewayException {
		if (!dataNodes.containsKey(nodeId)) {
			throw new MachineGatewayException(_resource.getString("machineadapter.node_not_found", nodeId));
		}

		UUID id = dataNodes.get(nodeId).getMachineAdapterId();

		// As in readData, a node whose adapter is absent is skipped silently, so the write is
		// simply not performed.
		if (machineAdapters.containsKey(id)) {
			try {
				machineAdapters.get(id).writeData(nodeId, value);
			} catch (MachineAdapterException e) {
				throw new MachineGatewayException(_resource.getString("machineadapter.write_failed"), e);
			}
		}
	}

	public void addDataSubscriptionListener(List<String> subscriptions, IDataSubscriptionListener listener)
			throws MachineGatewayException {
		// Both arguments are checked before any adapter is touched, so a rejected call attaches
		// nothing.
		if (listener == null) {
			throw new MachineGatewayException(_resource.getString("machineadapter.null_listener"));
		}

		if (subscriptions == null || subscriptions.size() == 0) {
			throw new MachineGatewayException(_resource.getString("machineadapter.empty_subscription"));
		}

		// Starts with every requested name and removes each one found; example: for ["a", "b"]
		// where only "a" exists, the listener joins every subscription named "a" and one warning
		// is logged for "b", with no exception.
		Set<String> notFoundSubscriptions = new HashSet<String>(subscriptions);

		// Iterates a synchronized copy of the adapters; only subscription-capable adapters are
		// searched.
		for (IMachineAdapter adapter : getMachineAdapters()) {
			if (adapter instanceof ISubscriptionMachineAdapter) {
				for (IDataSubscription subscription : ((ISubscriptionMachineAdapter) adapter).getSubscriptions()) {

					// Skip anonymous subscriptions
					if (subscription.getName() == null) {
						continue;
					}

					// Add the listener to subscription if the name is in the given list
					if (subscriptions.contains(subscription.getName())) {
						// The loop does not stop at the first match, so a name shared by
						// subscriptions on several adapters gets the listener on each of them.
						subscription.addDataSubscriptionListener(listener);
						notFoundSubscriptions.remove(subscription.getName());
					}
				}
			}
		}

		if (!notFoundSubscriptions.isEmpty()) {
			for (String subscription : notFoundSubscriptions) {
				String msg = _resource.getString("machineadapter.subscription_not_found", subscription);
				_logger.warn(msg);
			}
		}
	}

	public void removeDataSubscriptionListener(List<String> subscriptions, IDataSubscriptionListener listener)
			throws MachineGatewayException {
		if (listener == null) {
			throw new MachineGatewayException(_resource.getString("machineadapter.null_listener"));
		}

		if (subscriptions == null || subscriptions.size() == 0) {
			throw new MachineGatewayException(_resource.getString("machineadapter.empty_subscription"));
		}

		// Mirrors the add path, except that names matching no subscription are not reported.
		for (IMachineAdapter adapter : getMachineAdapters()) {
			if (adapter instanceof ISubscriptionMachineAdapter) {
				for (IDataSubscription subscription : ((ISubscriptionMachineAdapter) adapter).getSubscriptions()) {

					// Skip anonymous subscriptions
					if (subscription.getName() == null) {
						continue;
					}

					// Remove the listener from subscription if the name is in the given list
					if (subscriptions.contains(subscription.getName())) {
						subscription.removeDataSubscriptionListener(listener);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Validate Route Implementation
	// ---------------------------------------------------------------------------------------------

	public UUID getRouteId() {
		return routeId;
	}

	public String getRouteName() {
		// Fixed display name for this route.
		return "Adapter to Data River Route";
	}

	public void ping(IPingMessage pingMessage) {

		// A null message or a null pong notification throws before any hop is reported.
		if (pingMessage == null) {
			throw new MachineGatewayException(_resource.getString("ping.null_ping_message"));
		}

		if (pingMessage.getPongNotification() == null) {
			throw new MachineGatewayException(_resource.getString("ping.null_pong_notification"));
		}

		// Pong from Machine Gateway
		if (!pongFromGateway(pingMessage)) {
			return;
		}

		// Pong from Adapter and Subscription
		if (!pongFromAdapterAndSubscription(pingMessage)) {
			return;
		}
	}

	public List<ParameterDescription> getParameterDescriptions() {
		List<ParameterDescription> paramDescs = new ArrayList<ParameterDescription>();

		// Each of the three parameters is marked with true and typed as a string; their possible
		// values are filled below from the current registry.
		ParameterDescription adapterParam = new ParameterDescription(E2EPingMessage.PARAM_ADAPTER,
				_resource.getString("ping.param_caption_adapter"),
				_resource.getString("ping.param_description_adapter"), true, Meta.Type.String);

		ParameterDescription subscriptionParam = new ParameterDescription(E2EPingMessage.PARAM_SUBSCRIPTION,
				_resource.getString("ping.param_caption_subscription"),
				_resource.getString("ping.param_description_subscription"), true, Meta.Type.String);

		ParameterDescription spillwayParam = new ParameterDescription(E2EPingMessage.PARAM_SPILLWAY,
				_resource.getString("ping.param_caption_spillway"),
				_resource.getString("ping.param_description_spillway"), true, Meta.Type.String);

		List<Object> adapterNames = new ArrayList<Object>();
		List<Object> subscriptionNames = new ArrayList<Object>();
		for (IMachineAdapter adapter : getMachineAdapters()) {
			// Adapters without info are left out; adapter names are added as found, while
			// subscription names are added only once across adapters.
			if (adapter instanceof ISubscriptionMachineAdapter && adapter.getInfo() != null) {

				adapterNames.add(adapter.getInfo().getName());

				for (IDataSubscription sub : ((ISubscriptionMachineAdapter) adapter).getSubscriptions()) {
					if (!subscriptionNames.contains(sub.getName())) {
						subscriptionNames.add(sub.getName());
					}
				}
			}
		}

		// Passing null lists every registered spillway, not only those tied to one subscription.
		List<Object> spillwayNames = getSpillwayNames(null);

		adapterParam.setPossibleValues(adapterNames);
		subscriptionParam.setPossibleValues(subscriptionNames);
		spillwayParam.setPossibleValues(spillwayNames);

		paramDescs.add(adapterParam);
		paramDescs.add(subscriptionParam);
		paramDescs.add(spillwayParam);

		return paramDescs;
	}

	/**
	 * With a subscription name, lists spillways holding a subscription whose name equals it
	 * exactly; the break adds each spillway at most once, and with null every spillway name is
	 * listed.
	 */
	private List<Object> getSpillwayNames(String subscriptionName) {
		List<Object> spillwayNames = new ArrayList<Object>();
		for (ISpillway spillway : spillways.values()) {
			if (subscriptionName != null) {
				for (IDataSubscription subscription : spillway.getDataSubscriptions()) {
					if (subscriptionName.equals(subscription.getName())) {
						spillwayNames.add(spillway.getName());
						break;
					}
				}
			} else {
				spillwayNames.add(spillway.getName());
			}
		}

		return spillwayNames;
	}

	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
		E2EPingMessage pingMessage = new E2EPingMessage();
		// The caller's parameters are copied into the message's own map, so later changes to
		// params do not reach the message.
		pingMessage.getParams().putAll(params);
		pingMessage.setPongNotification(pongNotification);
		return pingMessage;
	}

	private boolean pongFromGateway(IPingMessage pingMessage) {
		String msg = _resource.getString("pong.success_message", E2EPingMessage.DATA_HOP.GATEWAY.name());
		// Reaching this component is itself the gateway hop, so it always reports COMPLETED and
		// returns true.
		pingMessage.pong(E2EPingMessage.DATA_HOP.GATEWAY.name(), PongMessage.PongStatus.COMPLETED, msg);
		return true;
	}

	private boolean pongFromAdapterAndSubscription(IPingMessage pingMessage) {

		String adapterName = (String) pingMessage.getParams().get(E2EPingMessage.PARAM_ADAPTER);
		// A missing or empty adapter parameter fails the adapter hop; a non-String value would
		// fail the cast above.
		if (adapterName == null || adapterName.isEmpty()) {
			String msg = _resource.getString("pong.missing_adapter_name", E2EPingMessage.PARAM_ADAPTER);
			pingMessage.pong(E2EPingMessage.DATA_HOP.ADAPTER.name(), PongMessage.PongStatus.FAILED, msg);
			return false;
		}

		List<String> validAdapterNames = new ArrayList<String>();
		// Adapter names match case-insensitively and the first match wins; the collected names are
		// only shown when nothing matched, and by then they hold every candidate.
		for (IMachineAdapter adapter : getMachineAdapters()) {
			if (adapter instanceof ISubscriptionMachineAdapter && adapter.getInfo() != null) {
				validAdapterNames.add(adapter.getInfo().getName());

				// Pong from adapter if the adapter name matches
				if (adapterName.equalsIgnoreCase(adapter.getInfo().getName())) {
					String msg = _resource.getString("pong.success_message", E2EPingMessage.DATA_HOP.ADAPTER.name());
					pingMessage.pong(E2EPingMessage.DATA_HOP.ADAPTER.name(), PongMessage.PongStatus.COMPLETED, msg);
					// The adapter hop is reported as completed, and the overall result then comes
					// from the subscription and spillway checks.
					return pongFromSubscription(pingMessage, (ISubscriptionMachineAdapter) adapter);
				}
			}
		}

		// No matching adapter found
		String msg = _resource.getString("pong.invalid_adapter_name", adapterName,
				Arrays.toString(validAdapterNames.toArray()));
		// The failure message carries the rejected name and the valid ones, e.g. "[PumpA, PumpB]".
		pingMessage.pong(E2EPingMessage.DATA_HOP.ADAPTER.name(), PongMessage.PongStatus.FAILED, msg);
		return false;
	}

	private boolean pongFromSubscription(IPingMessage pingMessage, ISubscriptionMachineAdapter adapter) {

		String subscriptionName = (String) pingMessage.getParams().get(E2EPingMessage.PARAM_SUBSCRIPTION);
		// Same missing-name rule as the adapter hop, reported on the subscription hop.
		if (subscriptionName == null || subscriptionName.isEmpty()) {
			String msg = _resource.getString("pong.missing_subscription_name", E2EPingMessage.PARAM_SUBSCRIPTION);
			pingMessage.pong(E2EPingMessage.DATA_HOP.SUBSCRIPTION.name(), PongMessage.PongStatus.FAILED, msg);
			return false;
		}

		List<String> validSubscriptionNames = new ArrayList<String>();
		// Only the matched adapter's subscriptions are searched, case-insensitively, and the first
		// match is used.
		for (IDataSubscription sub : adapter.getSubscriptions()) {
			validSubscriptionNames.add(sub.getName());

			// Pong from subscription if the subscription name matches
			if (subscriptionName.equalsIgnoreCase(sub.getName())) {

				String msg = _resource.getString("pong.success_message", E2EPingMessage.DATA_HOP.SUBSCRIPTION.name());
				pingMessage.pong(E2EPingMessage.DATA_HOP.SUBSCRIPTION.name(), PongMessage.PongStatus.COMPLETED, msg);

				String spillwayParam = (String) pingMessage.getParams().get(E2EPingMessage.PARAM_SPILLWAY);
				// The spillway name is required even though the subscription hop has already been
				// reported as completed.
				if (spillwayParam == null || spillwayParam.isEmpty()) {
					msg = _resource.getString("pong.missing_spillway_name", E2EPingMessage.PARAM_SPILLWAY);
					pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(),
							PongMessage.PongStatus.FAILED, msg);
					return false;
				}

				// Validate the spillway
				List<Object> spillwayNames = getSpillwayNames(subscriptionName);
				// No spillway carries this subscription at all; this is reported differently from
				// a wrong name.
				if (spillwayNames.size() == 0) {
					msg = _resource.getString("pong.cannot_find_spillway", subscriptionName);
					pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(),
							PongMessage.PongStatus.FAILED, msg);
					return false;
				} else if (!spillwayNames.contains(spillwayParam)) {
					msg = _resource.getString("pong.invalid_spillway_name", spillwayParam, subscriptionName,
							Arrays.toString(spillwayNames.toArray()));
					pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(),
							PongMessage.PongStatus.FAILED, msg);
					return false;
				}

				// Pass the ping message on to the subscription listeners
				for (IDataSubscriptionListener listener : sub.getDataSubscriptionListeners()) {
					listener.onDataUpdate(adapter, Arrays.asList((PDataValue) pingMessage));
				}

				// True only after every check has passed and the ping has been handed to the
				// listeners.
				return true;
			}
		}

		// No matching subscription found
		String msg = _resource.getString("pong.invalid_subscription_name", subscriptionName,
				adapter.getInfo().getName(), Arrays.toString(validSubscriptionNames.toArray()));
		// Reports the rejected name, the adapter searched and the names it offered.
		pingMessage.pong(E2EPingMessage.DATA_HOP.SUBSCRIPTION.name(), PongMessage.PongStatus.FAILED, msg);
		return false;
	}
}
