/*
 * Exercises the remote event services over JSON-RPC in three ways: by calling the RE and EA
 * services directly, by passing calls through the RemoteServiceInvoker with fake servlet requests,
 * and by posting JSON-RPC bodies to /remote/json-rpc. Services are looked up with waitFor, which
 * retries until they are registered. Events are raised with send, and its value 21.5 is then
 * looked for in what the subscriptions return. Before calling, the invoker tests set up a user and
 * policies with console commands.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * Remote events over JSON-RPC (361: the long polling "RE" service and the plain "EA" remote service) and the
 * policy invoker of remote calls (363), as the start registers them for the JSON-RPC endpoint: calls go to the
 * services, and through the invoker only for a user whose identity's policy allows them.
 */
public class JsonRpcEventsTest {

	/**
	 * A user name unique to this run, the nanoTime in base 36, so repeated runs in one framework
	 * do not meet users or policies left by earlier runs.
	 */
	private static final String USER = "jsonrpc-" + Long.toString(System.nanoTime(), 36);
	/**
	 * Session attribute key under which request() stores the user.
	 */
	private static final String REMOTE_USER = "org.osgi.service.http.authentication.remote.user";

	/**
	 * Retries 100 times, 100 ms apart, and returns the service of the first matching reference; a
	 * service that never appears ends the test with an AssertionError naming the class and the
	 * filter.
	 */
	private static Object waitFor(final String clazz, final String filter) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(clazz, filter);
			if (refs != null) {
				return Program.context().getService(refs[0]);
			}
		}
		throw new AssertionError("no " + clazz + " " + filter);
	}

	private static Object json(final String text) throws Exception {
		// JSONArray is loaded through Program.type and built from text by its String constructor.
		return Program.type("org.json.JSONArray").getConstructor(String.class).newInstance(text);
	}

	/** An HTTP request of its own session, whose remote user (if any) is the given one. */
	private static Object request(final String user) throws Exception {
		// Backs the session; without a user the attribute is absent, so getAttribute returns null.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		if (user != null) {
			attributes.put(REMOTE_USER, user);
		}
		final Object session = Program.implement("javax.servlet.http.HttpSession", (p, m, a) -> {
			switch (m.getName()) {
			case "getId":
				// The id comes from the map's identity hash, so each call of request() has a
				// distinct session.
				return "session-" + System.identityHashCode(attributes);
			case "getAttribute":
				return attributes.get(a[0]);
			case "setAttribute":
				// Map.put returns the previous value; a void caller ignores it.
				return attributes.put((String) a[0], a[1]);
			default:
				return m.getName().equals("hashCode") ? 1 : m.getName().equals("equals") ? p == a[0] : null;
			}
		});
		// Every getSession overload returns the same session; all other methods except hashCode
		// and equals return null.
		return Program.implement("javax.servlet.http.HttpServletRequest", (p, m, a) -> m.getName().equals("getSession")
				? session : m.getName().equals("hashCode") ? 2 : m.getName().equals("equals") ? p == a[0] : null);
	}

	private static void send(final String topic) throws Exception {
		final Map<String, Object> props = new HashMap<String, Object>();
		// Each event carries the value 21.5, which the tests then look for in polled events.
		props.put("value", 21.5);
		// EventAdmin.sendEvent delivers synchronously, so the handlers have run before send
		// returns and an immediate poll can see the event.
		Program.call(waitFor("org.osgi.service.event.EventAdmin", null), "sendEvent",
				Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class).newInstance(topic, props));
	}

	private static Object invoke(final Object invoker, final Object service, final String pid, final String method,
			final String params, final Object request) throws Exception {
		// Resolves handleRequest by its exact parameter types, all of them loaded through
		// Program.type.
		final Method m = Program.type("com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker").getMethod("handleRequest",
				Program.type("com.zalnoren.mbs.services.remote.json.RemoteService"), String.class, String.class,
				Program.type("org.json.JSONArray"), Program.type("javax.servlet.http.HttpServletRequest"));
		return m.invoke(invoker, service, pid, method, json(params), request);
	}

	@Test
	public void longPollingSubscriptionGetsTheEvent() throws Exception {
		final Object re = waitFor("com.zalnoren.mbs.services.remote.event.RemoteEvents", "(service.pid=RE)");
		// Subscribes to every topic under test/jsonrpc/re/ with a null second argument and gets
		// back the subscription id.
		final String id = (String) re.getClass().getMethod("subscribe", String.class, String.class)
				.invoke(re, "test/jsonrpc/re/*", null);
		try {
			send("test/jsonrpc/re/CHANGED");
			final Object[] events = (Object[]) Program.call(re, "longPoll", id, 5);
			// Exactly one event, since the send above matches the pattern once.
			assertEquals(1, events.length);
			final String event = String.valueOf(events[0]);
			assertTrue(event, event.contains("test/jsonrpc/re/CHANGED") && event.contains("21.5") && event.contains(id));
		} finally {
			Program.call(re, "unsubscribe", id);
		}
		try {
			// After unsubscribe the id is unknown, and poll must fail with that message.
			Program.call(re, "poll", id);
			fail("polled an ended subscription");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("No subscription with id"));
		}
	}

	@Test
	public void theMarshallerTrackerIsGivenTheStartedLog() throws Exception {
		waitFor("com.zalnoren.mbs.services.remote.event.RemoteEvents", "(service.pid=RE)");
		final Class<?> activator = Program.type("com.zalnoren.mbs.impl.services.jsonrpc.event.Activator");
		// The fields are not public, so setAccessible is needed below; get(null) reads the static
		// ones.
		final Field log = activator.getDeclaredField("log");
		final Field tracker = activator.getDeclaredField("mTracker");
		final Field trackerLog = Program.type("com.zalnoren.mbs.services.remote.event.util.MarshallerTracker").getDeclaredField("log");
		log.setAccessible(true);
		tracker.setAccessible(true);
		trackerLog.setAccessible(true);
		assertNotNull(log.get(null));
		// The tracker must hold the very instance of the activator's log, not a copy or null.
		assertSame(log.get(null), trackerLog.get(tracker.get(null)));
	}

	@Test
	public void plainServiceSubscribesPollsAndRefusesAnUnknownMethod() throws Exception {
		final Object ea = waitFor("com.zalnoren.mbs.services.remote.json.RemoteService", "(service.pid=EA)");
		final Object request = request(null);
		// params holds one argument, an array of topic patterns.
		final String id = (String) Program.call(ea, "handleRequest", "subscribe", json("[[\"test/jsonrpc/ea/*\"]]"), request);
		send("test/jsonrpc/ea/CHANGED");
		final Object events = Program.call(ea, "handleRequest", "poll", json("[\"" + id + "\"]"), request);
		assertEquals(events.toString(), 1, Program.call(events, "length"));
		assertTrue(events.toString(), events.toString().contains("21.5"));
		// A second poll returns an empty array, so poll drains the events it returns.
		assertEquals(0, Program.call(Program.call(ea, "handleRequest", "poll", json("[\"" + id + "\"]"), request), "length"));
		try {
			Program.call(ea, "handleRequest", "publish", json("[]"), request);
			fail("an unknown method was served");
		} catch (final InvocationTargetException e) {
			// -32601 is the JSON-RPC code for a method that is not found.
			assertEquals(-32601, Program.call(e.getCause(), "getErrorCode"));
		}
		Program.call(ea, "handleRequest", "unsubscribe", json("[\"" + id + "\"]"), request);
	}

	@Test
	public void invokerLetsThroughTheCallsThePolicyAllows() throws Exception {
		final Object invoker = waitFor("com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker", null);
		final Object ea = waitFor("com.zalnoren.mbs.services.remote.json.RemoteService", "(service.pid=EA)");
		Object handler = waitFor("com.zalnoren.mbs.impl.services.remote.useradmin.Handler", null);
		// The user gets a password; the policy commands then grant java.security.AllPermission
		// through a perms policy attached to the user's identity policy.
		Program.call(handler, "createUser", USER, "secret");
		Program.command("policy.create -f -t perms -id all-" + USER
				+ " {name:'Everything',description:'all',perms:'(java.security.AllPermission)'}");
		Program.command("policy.create -i -t useradmin -id " + USER + " {name:'" + USER + "',description:'jsonrpc'}");
		Program.command("policy.sp -t useradmin -id " + USER + " -m all-" + USER + "@perms");

		final Object request = request(USER);
		// The request carries USER as its remote user, so the invoker checks that user's policy
		// before passing the call to EA.
		final String id = (String) invoke(invoker, ea, "EA", "subscribe", "[[\"test/jsonrpc/invoker\"]]", request);
		send("test/jsonrpc/invoker");
		final Object events = invoke(invoker, ea, "EA", "poll", "[\"" + id + "\"]", request);
		assertEquals(events.toString(), 1, Program.call(events, "length"));
		invoke(invoker, ea, "EA", "unsubscribe", "[\"" + id + "\"]", request);
	}

	@Test
	public void invokerRefusesACallWithoutUserOrPermission() throws Exception {
		final Object invoker = waitFor("com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker", null);
		final Object ea = waitFor("com.zalnoren.mbs.services.remote.json.RemoteService", "(service.pid=EA)");
		try {
			// A request with no user is refused with a SecurityException.
			invoke(invoker, ea, "EA", "subscribe", "[[\"test/jsonrpc/nobody\"]]", request(null));
			fail("a call without a user was served");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().toString(), e.getCause() instanceof SecurityException);
		}
		// an identity whose policy grants nothing
		final String user = USER + "-none";
		Program.call(waitFor("com.zalnoren.mbs.impl.services.remote.useradmin.Handler", null), "createUser", user, "secret");
		// An identity policy is created for this user, but no permissions are attached to it.
		Program.command("policy.create -i -t useradmin -id " + user + " {name:'" + user + "',description:'none'}");
		try {
			invoke(invoker, ea, "EA", "subscribe", "[[\"test/jsonrpc/nobody\"]]", request(user));
			fail("a call the policy does not allow was served");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().toString(), e.getCause() instanceof SecurityException);
			// The refusal message names the EA service pid.
			assertTrue(e.getCause().toString(), e.getCause().toString().contains("EA"));
		}
	}

	private static String rpc(final String method, final String params, final String cookie) throws Exception {
		// Posts a JSON-RPC body with id 7 and a method written as service pid/method, and returns
		// only the answer body.
		return Program.http("POST", "/remote/json-rpc", "{\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}",
				cookie)[1].toString();
	}

	@Test
	public void endpointSubscribesAndPollsTheEventCaused() throws Exception {
		final String cookie = Program.login();
		final String subscribed = rpc("EA/subscribe", "[[\"test/jsonrpc/http/*\"]]", cookie);
		assertTrue(subscribed, subscribed.contains("\"result\":\""));
		// Takes the string result, the new subscription id, out of the answer.
		final String id = subscribed.replaceAll(".*\"result\":\"([^\"]*)\".*", "$1");
		send("test/jsonrpc/http/CHANGED");
		final String polled = rpc("EA/poll", "[\"" + id + "\"]", cookie);
		assertTrue(polled, polled.contains("test/jsonrpc/http/CHANGED") && polled.contains("21.5"));
		rpc("EA/unsubscribe", "[\"" + id + "\"]", cookie);
	}

	@Test
	public void endpointAnswersAnUnknownServiceOrMethodWithTheError() throws Exception {
		final String cookie = Program.login();
		final String service = rpc("NOPE/subscribe", "[]", cookie);
		// An unknown service pid gets the method-not-found code, and the answer keeps the request
		// id 7.
		assertTrue(service, service.contains("\"code\":-32601") && service.contains("\"id\":7"));
		final String method = rpc("EA/publish", "[]", cookie);
		assertTrue(method, method.contains("\"code\":-32601"));
	}

	@Test
	public void endpointRefusesACallWithoutCredentials() throws Exception {
		// The returned cookie is discarded; the call below sends none.
		Program.login();
		final String answer = rpc("EA/subscribe", "[[\"test/jsonrpc/nobody\"]]", null);
		// Without credentials the answer holds an error naming the missing user id, and no result.
		assertTrue(answer, answer.contains("\"error\"") && answer.contains("No User ID") && !answer.contains("\"result\""));
	}
}
