/*
 * Starts an OPC UA server class at a local endpoint and gives it a value for Temperature but none
 * for Pressure. It then writes an XML adapter configuration naming both nodes and hands its path
 * to the configuration admin under the adapter's PID. The adapter and server set up once in
 * BeforeClass are shared by every test. The gateway picks up the adapter asynchronously, so each
 * test first resolves a node id by name through node(), which polls. Tests then read through the
 * gateway, check that a node the server lacks fails with the adapter's exception as the cause, and
 * build a subscription copy directly to see server changes reach a listener.
 */
package com.ge.dspmicro.machineadapter.opcua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import bundle.Program;

/**
 * The OPC UA machine adapter as the start joins it: configured through the configuration admin, it is handed to the
 * machine gateway, which reads the nodes of a stand-in OPC UA server through it.
 */
public class OPCUAMachineAdapterTest {

	/**
	 * The same endpoint is the server's address, the configured ServerUri, and the URI the
	 * subscription test uses to find the running server.
	 */
	private static final String ENDPOINT = "opc.tcp://127.0.0.1:4840/boiler";

	@BeforeClass
	public static void startServerAndConfigureAdapter() throws Exception {
		final Object server = Program.type("standin.opcua.OpcUaServer").getConstructor(String.class)
				.newInstance(ENDPOINT);
		Program.call(server, "start");
		// Namespace 2 and the name Temperature match the configured NodeId "2:Temperature".
		// Pressure is never set on the server.
		Program.call(server, "setValue", 2, "Temperature", 21.5d);
		final File xml = File.createTempFile("opcua-adapter", ".xml");
		// The file is kept until the JVM exits because the adapter reads it after the
		// configuration update, not during it.
		xml.deleteOnExit();
		Files.write(xml.toPath(), ("<OPCUAMachineAdapterConfig>"
				+ "<OPCUAClientConfig><AppName>boiler</AppName><ServerUri>" + ENDPOINT + "</ServerUri></OPCUAClientConfig>"
				+ "<DataNodeConfigs>"
				+ "<DataNode><Name>boilerTemperature</Name><NodeId>2:Temperature</NodeId></DataNode>"
				+ "<DataNode><Name>boilerPressure</Name><NodeId>2:Pressure</NodeId></DataNode>"
				+ "</DataNodeConfigs></OPCUAMachineAdapterConfig>").getBytes(StandardCharsets.UTF_8));
		final Object config = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"),
				"getConfiguration", "com.ge.dspmicro.machineadapter.opcua", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("configFile", xml.getPath());
		// The update reaches the adapter component asynchronously, which is why node() has to
		// wait.
		Program.call(config, "update", props);
	}

	private static Object gateway() throws Exception {
		return Program.service("com.ge.dspmicro.machinegateway.api.IMachineGateway");
	}

	/** The id of the gateway's data node of that name, once the adapter is handed to the gateway. */
	private static UUID node(final String name) throws Exception {
		// 100 tries 100 ms apart, up to about 10 s. The gateway may be absent or may not list the
		// node yet, and the first node with a matching name wins.
		for (int i = 0; i < 100; i++) {
			final Object gateway = gateway();
			if (gateway != null) {
				for (final Object node : (List<?>) Program.call(gateway, "getDataNodes")) {
					if (name.equals(Program.call(node, "getName"))) {
						return (UUID) Program.call(node, "getNodeId");
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("node " + name + " not in the machine gateway");
	}

	@Test
	public void theGatewayReadsANodeOfTheServerThroughTheAdapter() throws Exception {
		final Object read = Program.call(gateway(), "readData", node("boilerTemperature"));
		assertEquals(21.5d, Program.call(Program.call(read, "getValue"), "getValue"));
		assertEquals("boilerTemperature", Program.call(read, "getNodeName"));
	}

	@Test
	public void aConfiguredNodeTheServerLacksIsAFailedRead() throws Exception {
		try {
			Program.call(gateway(), "readData", node("boilerPressure"));
			fail("read of a node the server lacks");
		} catch (final InvocationTargetException e) {
			assertEquals("com.ge.dspmicro.machinegateway.api.MachineGatewayException", e.getCause().getClass().getName());
			// The gateway's exception wraps the adapter's exception, and the adapter's message
			// names the configured node.
			final Throwable cause = e.getCause().getCause();
			assertEquals("com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException", cause.getClass().getName());
			assertTrue(cause.getMessage(), cause.getMessage().contains("boilerPressure"));
		}
	}

	@Test
	public void aSubscriptionCopiedFromAnotherAndStartedDeliversTheServersChanges() throws Exception {
		final UUID nodeId = node("boilerTemperature");
		// the read connects the adapter's client to the server
		Program.call(gateway(), "readData", nodeId);
		final String impl = "com.ge.dspmicro.machineadapter.opcua.impl.";
		final Object adapter = Program.service("com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter",
				"(component.name=com.ge.dspmicro.machineadapter.opcua)");
		Object node = null;
		// Picks the adapter-side node object with the same id as the gateway's. There is no break,
		// so the last match wins, and node stays null if nothing matches.
		for (final Object n : (List<?>) Program.call(adapter, "getNodes")) {
			if (nodeId.equals(Program.call(n, "getNodeId"))) {
				node = n;
			}
		}
		final Class<?> adapterType = Program.type(impl + "OPCUAMachineAdapterImpl");
		final Class<?> subscriptionType = Program.type(impl + "OPCUASubscription");
		// The original gets a mutable list holding that one node, and the copy is then built from
		// it through the IDataSubscription constructor.
		final Object original = subscriptionType.getConstructor(adapterType, String.class, int.class, List.class)
				.newInstance(adapter, "original", 100, new ArrayList<Object>(Collections.singletonList(node)));
		final Object copy = subscriptionType.getConstructor(adapterType,
				Program.type("com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription")).newInstance(adapter, original);
		final List<Object> received = new ArrayList<Object>();
		final Object listener = Program.implement("com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener",
				(proxy, m, args) -> {
					if (m.getName().equals("onDataUpdate")) {
						received.addAll((List<?>) args[1]);
					}
					return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null;
				});
		// Only the copy gets the listener, so a delivery shows that the copy carries the
		// original's node and actually runs.
		Program.call(copy, "addDataSubscriptionListener", listener);
		try {
			final Object server = Program.type("standin.opcua.OpcUaServer").getMethod("at", URI.class)
					.invoke(null, URI.create(ENDPOINT));
			// received is checked right after setValue returns, so the change must be delivered to
			// the listener within that call.
			Program.call(server, "setValue", 2, "Temperature", 21.5d);
			assertEquals(1, received.size());
			assertEquals(nodeId, Program.call(received.get(0), "getNodeId"));
			assertEquals(21.5d, Program.call(Program.call(received.get(0), "getValue"), "getValue"));
		} finally {
			// onDelete runs even if an assertion fails, so the copy does not outlive the test.
			Program.call(copy, "onDelete");
		}
	}
}
