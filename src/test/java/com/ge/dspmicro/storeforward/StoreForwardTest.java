/*
 * Drives the store-and-forward and TCP socket server services by type and method name through
 * Program. Each service is created by handing a factory configuration to the ConfigurationAdmin,
 * then looked up by a filter on the configured properties. Forward callbacks and socket handlers
 * are built from a (proxy, method, args) handler; they either put what they receive into a queue
 * or answer with a fixed reply. Store tests add rows, wait on the queue for what gets forwarded,
 * then wait for the store to empty. Server tests exchange length-prefixed frames over a loopback
 * socket.
 */
package com.ge.dspmicro.storeforward;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * Store and forward (019) and the TCP socket server (021) as the start joins them: each runs once
 * the configuration admin holds a factory configuration for it, as a user makes one.
 */
public class StoreForwardTest {

	/**
	 * Package prefixes, joined with simple names to give the type names passed to Program.
	 */
	private static final String API = "com.ge.dspmicro.storeforward.api.";
	private static final String TCP = "com.ge.dspmicro.tcpsocketserver.api.";

	@BeforeClass
	public static void home() {
		// The stores' H2 databases go under predix.home.dir (else the working folder).
		System.setProperty("predix.home.dir", new File("target/predix").getAbsolutePath());
	}

	private static void configure(final String factoryPid, final Hashtable<String, Object> props) throws Exception {
		Object cm = null;
		// Polls for the ConfigurationAdmin about 10 seconds, 100 tries 100 ms apart, before using
		// it.
		for (int i = 0; i < 100 && cm == null; i++, Thread.sleep(100)) {
			cm = Program.service("org.osgi.service.cm.ConfigurationAdmin");
		}
		// Creates a factory configuration with a null location and updates it with the properties;
		// the later lookup expects the matching service to come from it.
		Program.call(Program.call(cm, "createFactoryConfiguration", factoryPid, null), "update", props);
	}

	/** A store made from a factory configuration with a plain password, once reactivated with it encrypted. */
	private static Object store(final String prefix) throws Exception {
		// A new name (so a new database file under target/) at each run.
		final String name = prefix + Long.toString(System.nanoTime(), 36);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("com.ge.dspmicro.storeforward.name", name);
		props.put("com.ge.dspmicro.storeforward.forwardInterval", "1");
		props.put("com.ge.dspmicro.storeforward.databasePassword", "secret");
		configure("com.ge.dspmicro.storeforward", props);
		// The filter also requires the password property to begin with "{aes}", so only a
		// registration with the encrypted value matches, not one still showing "secret".
		return Program.service(API + "IStoreForward",
				"(&(com.ge.dspmicro.storeforward.name=" + name + ")(com.ge.dspmicro.storeforward.databasePassword={aes}*))");
	}

	private static Object persistable(final String data) throws Exception {
		// A row with one property and its data given as a UTF-8 stream.
		final Object row = Program.type(API + "PersistenceObject").newInstance();
		Program.call(row, "setProperties", Collections.singletonMap("kind", "reading"));
		Program.call(row, "setData", new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
		return row;
	}

	private static String text(final Object persistable) throws Exception {
		final InputStream in = (InputStream) Program.call(persistable, "getData");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads the data stream to its end and decodes it as UTF-8, the reverse of persistable.
		for (int b = in.read(); b >= 0; b = in.read()) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	/** A forward callback answering the given statuses in turn; what it is given goes to the queue. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object callback(final BlockingQueue<Object> forwarded, final String... statuses) throws Exception {
		final Class<? extends Enum> status = (Class<? extends Enum>) Program.type(API + "ForwardStatus");
		// Counter kept in an array so the lambda can change it.
		final int[] calls = { 0 };
		return Program.implement(API + "IForwardCallback", (proxy, m, args) -> {
			// hashCode and equals answer by identity so the proxy behaves as a normal key in
			// hash-based collections.
			if (m.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (m.getName().equals("equals")) {
				return proxy == args[0];
			} else if (m.getName().equals("forward") && m.getReturnType() != void.class) {
				forwarded.add(args[0]);
				// Statuses are used in order and the last one repeats: with "FAILED", "SUCCESSFUL"
				// the calls get FAILED, SUCCESSFUL, SUCCESSFUL, because min(2, 1) = 1.
				return Enum.valueOf(status, statuses[Math.min(calls[0]++, statuses.length - 1)]);
			}
			return null;
		});
	}

	private static void awaitEmpty(final Object store) throws Exception {
		// Waits up to about 10 seconds for the store to empty, then asserts it, so a row left
		// behind fails the test here.
		for (int i = 0; i < 100 && (Integer) Program.call(store, "count") != 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, Program.call(store, "count"));
	}

	@Test
	public void dataAddedIsStoredThenForwarded() throws Exception {
		final Object store = store("sfForward");
		final BlockingQueue<Object> forwarded = new LinkedBlockingQueue<Object>();
		// Added before any callback is set, the row stays stored, shown by the count of 1, until
		// setForwardCallback.
		Program.call(store, "add", persistable("21.5 C"));
		assertEquals(1, Program.call(store, "count"));
		Program.call(store, "setForwardCallback", callback(forwarded, "SUCCESSFUL"));
		// Waits up to 20 seconds for the forward; a null row would then fail inside text.
		final Object row = forwarded.poll(20, TimeUnit.SECONDS);
		assertEquals("21.5 C", text(row));
		assertEquals("reading", ((java.util.Map<?, ?>) Program.call(row, "getProperties")).get("kind"));
		awaitEmpty(store);
	}

	@Test
	public void aFailedForwardKeepsTheRowAndRetriesIt() throws Exception {
		final Object store = store("sfRetry");
		final BlockingQueue<Object> forwarded = new LinkedBlockingQueue<Object>();
		Program.call(store, "setForwardCallback", callback(forwarded, "FAILED", "SUCCESSFUL"));
		Program.call(store, "add", persistable("first"));
		final Object failed = forwarded.poll(20, TimeUnit.SECONDS);
		// After the failed forward, the row is still in the store.
		assertEquals(1, ((List<?>) Program.call(store, "peek", 10)).size());
		final Object retried = forwarded.poll(20, TimeUnit.SECONDS);
		// The retry carries the same persistence id as the failed attempt, so it is the same row
		// sent again.
		assertEquals(Program.call(failed, "getPersitenceId"), Program.call(retried, "getPersitenceId"));
		assertEquals("first", text(retried));
		awaitEmpty(store);
	}

	private static int freePort() throws IOException {
		// Binds a free loopback port chosen by the system and closes it at once, leaving that port
		// number for the server.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/** A PROTOBUF-mode handler of that service ID that answers "echo:" and the message. */
	private static Object handler(final int serviceID) throws Exception {
		return Program.implement(TCP + "ITCPSocketService", (proxy, m, args) -> {
			switch (m.getName()) {
				case "hashCode": return System.identityHashCode(proxy);
				case "equals": return proxy == args[0];
				case "getServiceID": return serviceID;
				// Replies with "echo:" followed by the request bytes read as UTF-8.
				case "processMessage": return ("echo:" + new String((byte[]) args[0], StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				default: return null;
			}
		});
	}

	private static Object server(final int port) throws Exception {
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The port is stored as an Integer property, and the lookup filter uses it to find this
		// server.
		props.put("com.ge.dspmicro.tcpsocketserver.port", port);
		configure("com.ge.dspmicro.tcpsocketserver", props);
		return Program.service(TCP + "ITCPSocketServer", "(com.ge.dspmicro.tcpsocketserver.port=" + port + ")");
	}

	@Test
	public void aClientOnLocalhostGetsTheAnswerOfTheHandlerOfItsServiceID() throws Exception {
		// The handler for service ID 7 is registered as an OSGi service before the server is
		// configured.
		final ServiceRegistration<?> reg = Program.context().registerService(TCP + "ITCPSocketService", handler(7), null);
		try {
			final int port = freePort();
			server(port);
			Socket socket = null;
			// Retries the connection for about 10 seconds while the server is not yet listening.
			for (int i = 0; i < 100 && socket == null; i++) {
				try {
					socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
				} catch (final IOException notYetListening) {
					Thread.sleep(100);
				}
			}
			try (Socket client = socket) {
				// A missing reply fails the read after 10 seconds instead of hanging.
				client.setSoTimeout(10000);
				final byte[] message = "hello".getBytes(StandardCharsets.UTF_8);
				final DataOutputStream out = new DataOutputStream(client.getOutputStream());
				// Request frame: message length, then service ID, then the message bytes;
				// DataOutputStream writes each int big-endian.
				out.writeInt(message.length);
				out.writeInt(7);
				out.write(message);
				out.flush();
				final DataInputStream in = new DataInputStream(client.getInputStream());
				// The reply has the same layout: the length sizes the buffer, then comes the
				// service ID, which must be 7, then exactly that many bytes.
				final byte[] reply = new byte[in.readInt()];
				assertEquals(7, in.readInt());
				in.readFully(reply);
				assertArrayEquals("echo:hello".getBytes(StandardCharsets.UTF_8), reply);
			}
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void aSecondHandlerForATakenServiceIDIsRefused() throws Exception {
		final Object server = server(freePort());
		// The first handler for ID 9 is accepted, and a second with the same ID is refused.
		assertTrue((Boolean) Program.call(server, "registerService", handler(9)));
		assertFalse((Boolean) Program.call(server, "registerService", handler(9)));
	}

	@Test
	public void rowsAddedAfterARoutePingAreAllForwarded() throws Exception {
		final Object store = store("sfPing");
		final BlockingQueue<Object> forwarded = new LinkedBlockingQueue<Object>();
		Program.call(store, "setForwardCallback", callback(forwarded, "SUCCESSFUL"));
		// Before any row is added, the store's route is pinged with an empty message and a
		// notification that ignores every call.
		final Object route = Program.call(store, "getValidateRoute");
		final Object notification = Program.implement("com.ge.dspmicro.validateroute.api.IPongNotification",
				(proxy, m, args) -> null);
		Program.call(route, "ping", Program.call(route, "createPingMessage",
				Collections.<String, Object>emptyMap(), notification));
		Program.call(store, "add", persistable("first"));
		final Object first = forwarded.poll(20, TimeUnit.SECONDS);
		// Both rows must reach the callback after the ping; a null poll fails with the given
		// message.
		assertTrue("the first row was not forwarded", first != null);
		assertEquals("first", text(first));
		Program.call(store, "add", persistable("second"));
		final Object second = forwarded.poll(20, TimeUnit.SECONDS);
		assertTrue("the row added after the first was not forwarded", second != null);
		assertEquals("second", text(second));
		awaitEmpty(store);
	}
}
