/*
 * Stand-in OPC UA server (a device, which the program reaches through the OPC UA client SDK): a plain in-process
 * address space of variable nodes, found by its endpoint URI on 127.0.0.1, that the client SDK stand-in reads, writes
 * and watches for value changes.
 */
package standin.opcua;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.Variant;

/** An in-process OPC UA server: variable nodes and their values, and the watchers of their changes. */
public class OpcUaServer {

	private static final Map<URI, OpcUaServer> RUNNING = new ConcurrentHashMap<URI, OpcUaServer>();

	static {
		// The server a user runs with the program: -Dstandin.opcua.server="ENDPOINT NS:ID=NUMBER ..." at the start.
		String named = System.getProperty("standin.opcua.server");
		if (named != null) {
			String[] words = named.trim().split("\\s+");
			OpcUaServer server = new OpcUaServer(words[0]);
			for (int i = 1; i < words.length; i++) {
				int colon = words[i].indexOf(':');
				int equals = words[i].indexOf('=');
				server.setValue(Integer.parseInt(words[i].substring(0, colon)), words[i].substring(colon + 1, equals),
						Double.valueOf(words[i].substring(equals + 1)));
			}
			server.start();
		}
	}

	private final URI endpoint;
	private final Map<NodeId, DataValue> values = new ConcurrentHashMap<NodeId, DataValue>();
	private final List<BiConsumer<NodeId, DataValue>> watchers = new CopyOnWriteArrayList<BiConsumer<NodeId, DataValue>>();

	/** A server for the endpoint, e.g. "opc.tcp://127.0.0.1:4840/plc"; only 127.0.0.1 is served. */
	public OpcUaServer(String endpoint) {
		this.endpoint = URI.create(endpoint);
		if (!"127.0.0.1".equals(this.endpoint.getHost())) {
			throw new IllegalArgumentException("Only 127.0.0.1 is served: " + endpoint);
		}
	}

	/** Makes the server reachable at its endpoint. */
	public void start() {
		RUNNING.put(endpoint, this);
	}

	/** Makes the server unreachable. */
	public void stop() {
		RUNNING.remove(endpoint, this);
	}

	/** The running server at the endpoint, or null. */
	public static OpcUaServer at(URI endpoint) {
		return RUNNING.get(endpoint);
	}

	public boolean isRunning() {
		return RUNNING.get(endpoint) == this;
	}

	/** Adds the variable node or sets its value, and tells the watchers. */
	public void setValue(int namespaceIndex, String identifier, Object value) {
		write(new NodeId(namespaceIndex, identifier), new Variant(value));
	}

	/** The value of the node, or null if the address space has no such node. */
	public DataValue read(NodeId nodeId) {
		return values.get(nodeId);
	}

	/** Sets the value of a node and tells the watchers. */
	public void write(NodeId nodeId, Variant value) {
		DataValue dataValue = new DataValue(value);
		// A write to a node not in the address space adds it here; a real OPC UA server answers
		// Bad_NodeIdUnknown instead.
		values.put(nodeId, dataValue);
		for (BiConsumer<NodeId, DataValue> watcher : watchers) {
			watcher.accept(nodeId, dataValue);
		}
	}

	public void watch(BiConsumer<NodeId, DataValue> watcher) {
		watchers.add(watcher);
	}

	public void unwatch(BiConsumer<NodeId, DataValue> watcher) {
		watchers.remove(watcher);
	}
}
