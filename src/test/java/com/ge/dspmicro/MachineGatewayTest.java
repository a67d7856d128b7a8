/*
 * Exercises the machine gateway and its validate-route ping from outside the bundles, reaching
 * every type and method by name through the Program helpers. Fake adapters, subscriptions,
 * spillways and listeners are dynamic proxies built by object or Program.implement. They are
 * registered as OSGi services and unregistered in finally blocks, so later tests do not see them.
 * The gateway binds services asynchronously, so tests poll with short sleeps until the bound state
 * shows before they assert. The ping helper collects each hop's pong as "HOP STATUS" in the order
 * the notifications arrive.
 */
package com.ge.dspmicro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The machine gateway and validate route parts as the start joins them: the gateway routes reads
 * to the adapter that owns a node, hands subscription data and end-to-end pings on to listeners,
 * and the web console's user handler manages the console users.
 */
public class MachineGatewayTest {

	/**
	 * Prefixes joined with simple class names, because every type is looked up by its full name
	 * through Program.type.
	 */
	private static final String TYPES = "com.ge.dspmicro.machinegateway.types.";
	private static final String ADAPTER = "com.ge.dspmicro.machinegateway.api.adapter.";

	/** A program-interface object answering from the map by method name (null otherwise). */
	private static Object object(final String iface, final Map<String, Object> answers) throws Exception {
		// hashCode and equals are answered by identity so the proxy can be kept in hash-based
		// collections and compared. Left to the map, they would return null, and a dynamic proxy
		// throws NullPointerException when a primitive-returning method gets null.
		return Program.implement(iface, (proxy, m, args) -> {
			if (m.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (m.getName().equals("equals")) {
				return proxy == args[0];
			}
			// Any other method, toString included, gets the map entry or null whatever its
			// arguments, so readData answers the same value for any node id.
			return answers.get(m.getName());
		});
	}

	private static Object gateway() throws Exception {
		return Program.service("com.ge.dspmicro.machinegateway.api.IMachineGateway", null);
	}

	@Test
	public void aReadGoesToTheAdapterThatOwnsTheNode() throws Exception {
		final UUID adapterId = UUID.randomUUID();
		final UUID nodeId = UUID.randomUUID();
		// getId below answers the same adapterId, which is what ties this node to the fake
		// adapter.
		final Object node = Program.type(TYPES + "PDataNode").getConstructor(UUID.class, String.class, UUID.class)
				.newInstance(adapterId, "temperature", nodeId);
		final Object envelope = Program.type(TYPES + "PEnvelope").getConstructor(Object.class).newInstance(21.5d);
		// The value pairs the node id with an envelope holding 21.5, and it is the fixed answer to
		// readData.
		final Object value = Program.type(TYPES + "PDataValue")
				.getConstructor(UUID.class, Program.type(TYPES + "PEnvelope")).newInstance(nodeId, envelope);
		final Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getId", adapterId);
		answers.put("getNodes", Collections.singletonList(node));
		answers.put("readData", value);
		// Registering the proxy makes it available to the gateway, which binds it on its own
		// schedule.
		final ServiceRegistration<?> reg = Program.context().registerService(ADAPTER + "IMachineAdapter",
				object(ADAPTER + "IMachineAdapter", answers), null);
		try {
			Object read = null;
			// Up to 50 tries 100 ms apart, about 5 s. While the adapter is unbound, readData
			// throws; Program.call hands that on as InvocationTargetException, which is swallowed
			// so the loop tries again.
			for (int i = 0; i < 50 && read == null; i++) {
				try {
					read = Program.call(gateway(), "readData", nodeId);
				} catch (final InvocationTargetException notYetBound) {
					Thread.sleep(100);
				}
			}
			assertNotNull("adapter not bound to the gateway", read);
			// The value's getValue gives the envelope, and the envelope's getValue gives the boxed
			// Double compared with 21.5.
			assertEquals(21.5d, Program.call(Program.call(read, "getValue"), "getValue"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void aPingPassesAdapterSubscriptionAndSpillwayAndReachesTheListener() throws Exception {
		final List<Object> listeners = new ArrayList<Object>();
		// The subscription keeps its listeners in the captured list, and the loop below reads that
		// list as the sign that the gateway has reached it. Its name "line1" is the one used by
		// both the listener call and the ping parameters.
		final Object subscription = Program.implement(ADAPTER + "IDataSubscription", (proxy, m, args) -> {
			switch (m.getName()) {
			case "getName":
				return "line1";
			case "addDataSubscriptionListener":
				listeners.add(args[0]);
				return null;
			case "getDataSubscriptionListeners":
				return listeners;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			default:
				return null;
			}
		});
		final Map<String, Object> adapterAnswers = new HashMap<String, Object>();
		adapterAnswers.put("getId", UUID.randomUUID());
		adapterAnswers.put("getNodes", Collections.emptyList());
		// The adapter name "plc1" is what the ping's "adapter" parameter must match.
		adapterAnswers.put("getInfo", Program.type(ADAPTER + "MachineAdapterInfo").getConstructor(String.class)
				.newInstance("plc1"));
		// Adapter and spillway return the same subscription object, so a ping can name all three
		// hops and pass through them.
		adapterAnswers.put("getSubscriptions", Collections.singletonList(subscription));
		final Map<String, Object> spillwayAnswers = new HashMap<String, Object>();
		spillwayAnswers.put("getName", "toCloud");
		spillwayAnswers.put("getDataSubscriptions", Collections.singletonList(subscription));
		final List<Object> received = new ArrayList<Object>();
		// The second argument of onDataUpdate is the list of delivered values, and all of them are
		// recorded.
		final Object listener = Program.implement(ADAPTER + "IDataSubscriptionListener", (proxy, m, args) -> {
			if (m.getName().equals("onDataUpdate")) {
				received.addAll((List<?>) args[1]);
			}
			return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null;
		});
		// The proxy implements ISubscriptionMachineAdapter, so getSubscriptions is one of the
		// methods it answers from the map.
		final ServiceRegistration<?> adapter = Program.context().registerService(ADAPTER + "IMachineAdapter",
				object(ADAPTER + "ISubscriptionMachineAdapter", adapterAnswers), null);
		final ServiceRegistration<?> spillway = Program.context().registerService(
				"com.ge.dspmicro.hoover.api.spillway.ISpillway",
				object("com.ge.dspmicro.hoover.api.spillway.ISpillway", spillwayAnswers), null);
		try {
			// The call is repeated every 100 ms, up to 50 times, until the subscription records a
			// listener. The loop stops at the first success, which is why exactly one listener is
			// expected.
			for (int i = 0; i < 50 && listeners.isEmpty(); i++) {
				Program.call(gateway(), "addDataSubscriptionListener", Arrays.asList("line1"), listener);
				Thread.sleep(100);
			}
			assertEquals("listener not added to the subscription", 1, listeners.size());
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("adapter", "plc1");
			params.put("subscription", "line1");
			params.put("spillway", "toCloud");
			final List<String> pongs = ping(params);
			// Hops report in route order: gateway, then adapter, then subscription.
			assertEquals(Arrays.asList("GATEWAY COMPLETED", "ADAPTER COMPLETED", "SUBSCRIPTION COMPLETED"), pongs);
			assertEquals(1, received.size());
			// The one value the listener receives is the ping message itself, carried through the
			// subscription like data.
			assertTrue(Program.type("com.ge.dspmicro.validateroute.api.IPingMessage").isInstance(received.get(0)));
		} finally {
			spillway.unregister();
			adapter.unregister();
		}
	}

	/** Pings the gateway's route with the given parameters; gives the pongs as "HOP STATUS". */
	private static List<String> ping(final Map<String, Object> params) throws Exception {
		// Pongs are added from the notify callback, whose second argument is the pong carrying a
		// hop name and a status.
		final List<String> pongs = new ArrayList<String>();
		final Object notification = Program.implement("com.ge.dspmicro.validateroute.api.IPongNotification",
				(proxy, m, args) -> {
					if (m.getName().equals("notify")) {
						pongs.add(Program.call(args[1], "getHopName") + " " + Program.call(args[1], "getPongStatus"));
					}
					return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : null;
				});
		// The filter picks the validate-route service whose component.name is the machine
		// gateway's component.
		final Object route = Program.service("com.ge.dspmicro.validateroute.api.IValidateRoute",
				"(component.name=com.ge.dspmicro.machinegateway)");
		// The list is returned as soon as ping returns, so the callers' assertions see only pongs
		// notified before then.
		Program.call(route, "ping", Program.call(route, "createPingMessage", params, notification));
		return pongs;
	}

	@Test
	public void anUnknownAdapterOrNodeIsRefused() throws Exception {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("adapter", "noSuchAdapter");
		// An adapter name that no adapter has lets the gateway hop complete, fails the adapter
		// hop, and produces no subscription pong.
		assertEquals(Arrays.asList("GATEWAY COMPLETED", "ADAPTER FAILED"), ping(params));
		try {
			// A fresh random UUID matches no node, so the read must fail.
			Program.call(gateway(), "readData", UUID.randomUUID());
			fail("read of an unknown node");
		} catch (final InvocationTargetException e) {
			// The exception class is compared by name because the test has no compile-time link to
			// it.
			assertEquals("com.ge.dspmicro.machinegateway.api.MachineGatewayException", e.getCause().getClass().getName());
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().endsWith("not found."));
		}
	}

	@Test
	public void theConsoleUserHandlerCreatesUsersWithMatchingPasswordsAndItsPageIsPublished() throws Exception {
		final Object handler = Program.service("com.ge.dspmicro.webconsole.useradmin.UserWebRequestHandler", null);
		// The console's users are the members of the "administration" group, made once by the installer.
		final Object ua = Program.service("org.osgi.service.useradmin.UserAdmin");
		if (Program.call(ua, "getRole", "administration") == null) {
			// 2 is Role.GROUP in the OSGi UserAdmin API, so the group is created only when absent.
			Program.call(ua, "createRole", "administration", 2);
		}
		try {
			// A confirmation that differs from the password is refused with
			// IllegalArgumentException, so operator1 is first created by the next call.
			Program.call(handler, "createUser", "operator1", "secret1", "secret2");
			fail("passwords that differ");
		} catch (final InvocationTargetException e) {
			assertEquals(IllegalArgumentException.class, e.getCause().getClass());
		}
		Program.call(handler, "createUser", "operator1", "secret1", "secret1");
		assertTrue(((List<?>) Program.call(handler, "getUsers")).contains("operator1"));
		// The same part's page for the web console.
		assertNotNull(Program.service("javax.servlet.Servlet", "(felix.webconsole.label=useradmin)"));
	}

	@Test
	public void aValueMadeWithOnlyANodeIdIsWrittenWithANullValueOfUnknownType() throws Exception {
		// Only the node id is given here, so the JSON written for it must hold a null value and
		// the UNKNOWN datatype.
		final Object value = Program.type(TYPES + "PDataValue").getConstructor(UUID.class).newInstance(UUID.randomUUID());
		final String json = new String((byte[]) Program.call(value, "toBytes"));
		assertTrue(json, json.contains("\"value\":null"));
		assertTrue(json, json.contains("\"datatype\":\"UNKNOWN\""));
	}
}
