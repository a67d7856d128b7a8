/*
 * Drives the remote-management agents of the running program through OSGi services and reflection.
 * The TCP tests take a listening binding and a client connection from the same factory and pass
 * data between them through listener proxies. The control unit tests ask the admin about the
 * processes, storages and system info of this host. The log export tests register a recording
 * communication service and call the handler the agent registers on it. The console tests issue
 * tee commands and capture System.err while a run lasts, the library tests load jars built on the
 * fly, and the appliance tests register control units and call the appliances admin. Most lookups
 * poll, since services register asynchronously.
 */
package com.zalnoren.mprm.net.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The remote-management agent's parts: the TCP transport (511_impl on 510_impl's factory) is handed
 * on as the connection factory of scheme "tcp", binds on 127.0.0.1 and carries data between its
 * connections; the system agent (506_gateway) hands on the control units of the processes, the
 * storages and the system info to the control unit admin (525_welnetra); the functional items control unit agent (508_agent) hands on the
 * functional items as control units once the functional item helper is there; the log export agent (509_logexagent) answers the remote
 * side's log requests through the communication service it finds; the test console (512_impl) gives
 * the commands of group tee on the program's test execution manager, which runs the suites (514_bundleop)
 * in process; the OSGi proxy library
 * (513_proxy) loads and unloads its content bundle; the appliances admin (011_xgw2000) lists the
 * appliance control units in their order and runs their operations through the control unit admin.
 */
public class RemoteAgentTest {

	private static final String LISTENER = "com.zalnoren.mprm.net.transport.TransportListener";

	/** A program interface answered by the handler; hashCode, equals and toString are answered here. */
	private static Object implement(final String iface, final InvocationHandler handler) throws Exception {
		// Object methods are answered here so a proxy can be registered as a service and kept in
		// collections: identity hash, identity equality and a fixed text. Every other call goes to
		// the handler.
		return Program.implement(iface, (proxy, m, args) -> {
			switch (m.getName()) {
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return iface + "@stand-in";
			default:
				return handler.invoke(proxy, m, args);
			}
		});
	}

	private static Object tcpFactory() throws Exception {
		final ServiceReference<?>[] refs = Program.context()
				.getAllServiceReferences("org.osgi.service.io.ConnectionFactory", "(io.scheme=tcp)");
		assertNotNull("TCP connection factory not registered", refs);
		return Program.context().getService(refs[0]);
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system choose a free port, which is released when the socket
		// closes so the binding can take it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A listener that answers each block with the same bytes and puts received blocks in the queue. */
	private static Object listener(final boolean echo, final BlockingQueue<String> received) throws Exception {
		return implement(LISTENER, (proxy, method, args) -> {
			if (method.getName().equals("dataReceived")) {
				// args[1] is the input and args[2] the output. Sizing the array to available()
				// reads the whole block in one call.
				final byte[] b = new byte[(Integer) Program.call(args[1], "available")];
				Program.call(args[1], "read", b, 0, b.length);
				received.add(new String(b, "UTF-8"));
				if (echo) {
					// The echo is written to the output of the same connection and finished, so it
					// goes back as one block.
					Program.call(args[2], "write", b, 0, b.length);
					Program.call(args[2], "finish");
				}
			}
			return null;
		});
	}

	@Test
	public void aBlockSentOverTcpIsAnsweredByTheBindingsListener() throws Exception {
		final int port = freePort();
		final BlockingQueue<String> atServer = new LinkedBlockingQueue<>();
		final BlockingQueue<String> atClient = new LinkedBlockingQueue<>();
		// A URL with no host, tcp::port, gives the listening binding; 3 and false are passed to
		// every createConnection here.
		final Object binding = Program.call(tcpFactory(), "createConnection", "tcp::" + port, 3, false);
		// The binding's listener echoes, so whatever a connection sends to it is answered on that
		// connection.
		Program.call(binding, "setup", listener(true, atServer));
		try {
			final Object conn = Program.call(tcpFactory(), "createConnection", "tcp:127.0.0.1:" + port, 3, false);
			// The client's listener only records, so the echo stops at the client instead of
			// bouncing back.
			Program.call(conn, "setup", listener(false, atClient));
			final Object out = Program.call(conn, "getBufferedOutput");
			final byte[] data = "hello agent".getBytes("UTF-8");
			Program.call(out, "write", data, 0, data.length);
			// finish sends the buffered bytes as one block; the server gets it and echoes it, so
			// both queues must receive the same text, each within ten seconds.
			Program.call(out, "finish");
			assertEquals("hello agent", atServer.poll(10, TimeUnit.SECONDS));
			assertEquals("hello agent", atClient.poll(10, TimeUnit.SECONDS));
			Program.call(conn, "close");
		} finally {
			// Closing the binding in finally releases the port even when an assertion fails.
			Program.call(binding, "close");
		}
	}

	@Test
	public void aUrlOfAnotherSchemeIsRefused() throws Exception {
		try {
			// Only scheme tcp is accepted; the IOException for another scheme arrives wrapped by
			// reflection.
			Program.call(tcpFactory(), "createConnection", "udp:127.0.0.1:1502", 3, false);
			fail();
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IOException);
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("can't be stacked"));
		}
	}

	@Test
	public void aPeerWithAWrongProtocolIdIsDropped() throws Exception {
		final int port = freePort();
		final Object binding = Program.call(tcpFactory(), "createConnection", "tcp::" + port, 3, false);
		Program.call(binding, "setup", listener(false, new LinkedBlockingQueue<>()));
		try (Socket peer = new Socket("127.0.0.1", port)) {
			peer.setSoTimeout(10000);
			final OutputStream out = peer.getOutputStream();
			// This first byte is not the protocol id the binding expects, so the binding closes
			// the socket and read sees end of stream, -1, within the ten-second timeout.
			out.write(0x12);
			out.flush();
			final InputStream in = peer.getInputStream();
			assertEquals(-1, in.read());
		} finally {
			Program.call(binding, "close");
		}
	}

	/** The program's control unit admin, once it is there. */
	private static Object cuAdmin() throws Exception {
		Object admin = null;
		// Up to 100 tries, with a 100 ms sleep only after a miss, about ten seconds in all.
		for (int i = 0; i < 100 && admin == null; i++) {
			admin = Program.service("org.welnetra.services.cu.ControlUnitAdmin");
			Thread.sleep(admin == null ? 100 : 0);
		}
		assertNotNull("no control unit admin", admin);
		return admin;
	}

	@Test
	public void theProcessControlUnitsListThisProgramsProcess() throws Exception {
		// On common JVMs the runtime bean's name has the form pid@host; the part before @ is this
		// process's id.
		final String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		assertTrue(Arrays.asList((String[]) Program.call(cuAdmin(), "findControlUnits", "process", null, null)).contains(pid));
		// process.id comes back as an Integer, so the string id is converted before comparing.
		assertEquals(Integer.valueOf(pid), Program.call(cuAdmin(), "queryStateVariable", "process", pid, "process.id"));
	}

	@Test
	public void aProcessIdThatIsNoNumberIsNotKilled() throws Exception {
		try {
			// 1;reboot is not a number, so the admin must refuse it with invalid process ID.
			Program.call(cuAdmin(), "destroyControlUnit", "process", "1;reboot");
			fail();
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("invalid process ID"));
		}
	}

	@Test
	public void theStorageControlUnitsTellTheSpaceOfTheRoot() throws Exception {
		assertTrue(Arrays.asList((String[]) Program.call(cuAdmin(), "findControlUnits", "storageinfo", null, null)).contains("/"));
		// total.space must equal the total size of / in bytes, as a long.
		assertEquals(new java.io.File("/").getTotalSpace(), Program.call(cuAdmin(), "queryStateVariable", "storageinfo", "/", "total.space"));
	}

	@Test
	public void theSystemInfoControlUnitTellsTheOsName() throws Exception {
		// trim allows surrounding whitespace in the answer; String.valueOf turns a null answer
		// into text instead of throwing.
		assertEquals("Linux", String.valueOf(Program.call(cuAdmin(), "queryStateVariable", "systeminfo", "System Info", "osname")).trim());
		// An unknown variable is answered with the text not monitored rather than an exception.
		assertEquals("not monitored", Program.call(cuAdmin(), "queryStateVariable", "systeminfo", "System Info", "nosuchvar"));
	}

	@Test
	public void theSystemInfoControlUnitTellsTheUsedRamEachTimeItIsAsked() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Asked twice, and each answer must end with the unit KB.
			final String used = String.valueOf(Program.call(cuAdmin(), "queryStateVariable", "systeminfo", "System Info", "usedram"));
			assertTrue(used, used.endsWith(" KB"));
		}
	}

	@Test
	public void aProcessWhoseNameHasASpaceKeepsItsWholeName() throws Exception {
		final File dir = java.nio.file.Files.createTempDirectory("cu").toFile();
		final File exe = new File(dir, "my sleep");
		// A copy of /bin/sleep under a name with a space, so the process name the system reports
		// contains one.
		java.nio.file.Files.copy(new File("/bin/sleep").toPath(), exe.toPath());
		exe.setExecutable(true);
		// The shell prints its own pid and then exec replaces it with the copy under the same pid.
		// "$0" is the exe path, given as the script's zeroth argument, and 60 keeps the process
		// alive during the test.
		final Process p = new ProcessBuilder("sh", "-c", "echo $$; exec \"$0\" 60", exe.getPath()).start();
		try {
			final String pid = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), "UTF-8")).readLine().trim();
			// the shell tells its id before it execs "my sleep": the listing must not find the shell
			final java.nio.file.Path comm = java.nio.file.Paths.get("/proc", pid, "comm");
			// Waits up to ten seconds for /proc/<pid>/comm to show the new name, which means exec
			// has happened.
			for (int i = 0; i < 100 && !new String(java.nio.file.Files.readAllBytes(comm), "UTF-8").trim().equals("my sleep"); i++) {
				Thread.sleep(100);
			}
			assertTrue(Arrays.asList((String[]) Program.call(cuAdmin(), "findControlUnits", "process", null, null)).contains(pid));
			// process.name must keep the whole name, space included.
			assertEquals("my sleep", Program.call(cuAdmin(), "queryStateVariable", "process", pid, "process.name"));
		} finally {
			// The process is destroyed first, then the copy and last its directory, which can only
			// be deleted once it is empty.
			p.destroy();
			exe.delete();
			dir.delete();
		}
	}

	private static ServiceReference<?>[] await(final String iface, final String filter) throws Exception {
		// Up to 300 tries at 100 ms, about thirty seconds. fail throws, so the return null after
		// it is never reached.
		for (int i = 0; i < 300; i++) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(iface, filter);
			if (refs != null) {
				return refs;
			}
			Thread.sleep(100);
		}
		fail(iface + " " + filter + " not registered");
		return null;
	}

	@Test
	public void theFunctionalItemsAreHandedOnAsControlUnits() throws Exception {
		await("org.welnetra.services.cu.spi.ManagedControlUnit", "(&(mbs.control.id=Functional Items)(mbs.control.type=mprm.osgi.fi.root))");
		// Any factory whose type starts with mprm.osgi.fi. and that has a parent type. The type of
		// the first one must appear in the admin's type list together with the root type, and the
		// admin must find units of it.
		final ServiceReference<?>[] refs = await("org.welnetra.services.cu.spi.ControlUnitFactory", "(&(mbs.control.type=mprm.osgi.fi.*)(mbs.control.parent.type=*))");
		final String type = (String) refs[0].getProperty("mbs.control.type");
		assertTrue(Arrays.asList((String[]) Program.call(cuAdmin(), "getControlUnitTypes")).containsAll(Arrays.asList(type, "mprm.osgi.fi.root")));
		assertTrue(((String[]) Program.call(cuAdmin(), "findControlUnits", type, null, null)).length > 0);
	}

	@Test
	public void aGroupingConfigurationGivesItsGroupControlUnit() throws Exception {
		await("org.welnetra.services.cu.spi.ManagedControlUnit", "(&(mbs.control.id=Functional Items)(mbs.control.type=mprm.osgi.fi.root))");
		// the first grouping configuration that comes once the functional items are handed on
		final Object config = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"),
				"createFactoryConfiguration", "mprm.osgi.fi.fpid", null);
		final Hashtable<String, Object> props = new Hashtable<>();
		props.put("groupName", "Grouped Items");
		props.put("objectClass", "com.zalnoren.test.GroupedItem");
		Program.call(config, "update", props);
		try {
			await("org.welnetra.services.cu.spi.ManagedControlUnit", "(&(mbs.control.id=Grouped Items)(mbs.control.type=mprm.osgi.fi.root))");
		} finally {
			// Deleting the configuration in finally keeps the group from lingering into later
			// tests.
			Program.call(config, "delete");
		}
	}

	@Test
	public void aListOfBigDecimalsIsHandedOnAsStrings() throws Exception {
		// the converter the functional items control units hand property values on with
		final Class<?> type = Program.type("com.zalnoren.mprm.gateway.impl.fim.cu.agent.convert.FI2CUConvertUtils");
		// The converter is built from the first public constructor, with the functional item
		// helper and null for its other two arguments.
		final Object converter = type.getConstructors()[0].newInstance(Program.service("com.zalnoren.mbs.services.fim.util.FunctionalItemHelper"), null, null);
		final java.lang.reflect.Method toCUValue = type.getDeclaredMethod("toCUValue", Object.class, java.util.List.class, int.class, java.util.Set.class);
		// toCUValue is not public, so access must be granted before it is invoked.
		toCUValue.setAccessible(true);
		// The class list names the value's type as a List of BigDecimal; the int argument is 0 and
		// the set is null.
		final Object value = toCUValue.invoke(converter, Arrays.asList(new java.math.BigDecimal("1.5"), new java.math.BigDecimal("2")),
				Arrays.<Class<?>>asList(java.util.List.class, java.math.BigDecimal.class), 0, null);
		// The result is an array holding each decimal's string, 1.5 and 2, in list order.
		assertEquals(Arrays.asList("1.5", "2"), Arrays.asList((Object[]) value));
	}

	/** Registers a communication service and returns the message handler the log export agent gives it. */
	private static Object logExportHandler() throws Exception {
		final BlockingQueue<Object> handlers = new LinkedBlockingQueue<>();
		final Object cs = implement("com.zalnoren.mprm.net.message.CommunicationService", (proxy, m, args) -> {
			// Only a handler registered for mprm.logex.msg is kept; the service answers every call
			// with null.
			if (m.getName().equals("registerMessageHandler") && Arrays.asList((String[]) args[1]).contains("mprm.logex.msg")) {
				handlers.add(args[0]);
			}
			return null;
		});
		// Registering the service is what leads the agent to register its handler; the poll waits
		// up to ten seconds for it.
		Program.context().registerService("com.zalnoren.mprm.net.message.CommunicationService", cs, null);
		final Object handler = handlers.poll(10, TimeUnit.SECONDS);
		assertNotNull("no log export handler registered", handler);
		return handler;
	}

	@Test
	public void theLogExportAgentAnswersWithTheLogFileNames() throws Exception {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Every method of the message proxy returns a stream over body, so whatever the agent
		// writes ends up there.
		final Object message = implement("com.zalnoren.mprm.net.message.Message",
				(proxy, m, args) -> new DataOutputStream(body));
		// Every method of the packet proxy returns that message.
		final Object packet = implement("com.zalnoren.mprm.net.message.Packet", (proxy, m, args) -> message);
		Program.call(logExportHandler(), "processMessage", null, null, packet);
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
		// The answer is read as a success flag and a count, then for each name an int length
		// followed by that many UTF-8 bytes.
		assertTrue(in.readBoolean());
		final String[] names = new String[in.readInt()];
		for (int i = 0; i < names.length; i++) {
			final byte[] b = new byte[in.readInt()];
			in.readFully(b);
			names[i] = new String(b, "UTF-8");
		}
		final Object reader = Program.service("com.zalnoren.mbs.services.log.RemoteLogReader");
		// The names must equal, in order, what the log reader service lists.
		assertEquals(Arrays.asList((String[]) Program.call(reader, "getLogFileNames")), Arrays.asList(names));
	}

	@Test
	public void theLogExportAgentRefusesAFileThatIsNoLog() throws Exception {
		final ByteArrayOutputStream request = new ByteArrayOutputStream();
		final byte[] name = "conf/config.properties".getBytes("UTF-8");
		// The request is an int length followed by the UTF-8 path of a file outside the logs.
		new DataOutputStream(request).writeInt(name.length);
		request.write(name);
		final ByteArrayOutputStream answer = new ByteArrayOutputStream();
		final BlockingQueue<Boolean> closed = new LinkedBlockingQueue<>();
		// getInputStream serves the request and getOutputStream collects the answer. Any other
		// call, such as a close, puts a mark in the queue.
		final Object channel = implement("com.zalnoren.mprm.net.message.Channel", (proxy, m, args) -> {
			switch (m.getName()) {
			case "getInputStream":
				return new ByteArrayInputStream(request.toByteArray());
			case "getOutputStream":
				return answer;
			default:
				closed.add(Boolean.TRUE);
				return null;
			}
		});
		Program.call(logExportHandler(), "openChannel", null, channel);
		// Waits up to ten seconds for a call other than the two stream getters before the answer
		// is read.
		assertNotNull(closed.poll(10, TimeUnit.SECONDS));
		final byte[] b = answer.toByteArray();
		// A first byte of 0 marks the refusal, and the rest of the answer names the file.
		assertEquals(0, b[0]);
		assertTrue(new String(b, "UTF-8"), new String(b, "UTF-8").contains("config.properties"));
	}

	private static final String SUITE = "com.zalnoren.test.bundleop.BundleOperationSuite";

	/** Waits for the test console, given once the program's test execution manager is there. */
	private static void teeConsole() throws Exception {
		// Polls for up to about ten seconds and returns quietly even if the console never appears;
		// the caller's assertions then fail.
		for (int i = 0; i < 100 && !Program.command("tee.list").contains("Files total"); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void theTestConsoleListsTheProgramsSuites() throws Exception {
		teeConsole();
		final String out = Program.command("tee.list");
		// Exactly one file, the suite, must be listed.
		assertTrue(out, out.contains(SUITE) && out.contains("Files total: 1 displayed: 1"));
	}

	/** Runs a command of group tee and returns what the run logged once it is over. */
	private static String teeRun(final String line) throws Exception {
		teeConsole();
		final PrintStream err = System.err;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The run logs to System.err, so it is redirected into a buffer with autoflush. The
		// original stream is restored in finally, even when the command throws.
		System.setErr(new PrintStream(log, true));
		try {
			Program.command(line);
			// Polls the status up to 600 times, about a minute, until it reads Ready.
			for (int i = 0; i < 600 && !Program.command("tee.info -s").contains("Ready"); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setErr(err);
		}
		return log.toString();
	}

	@Test
	public void theTestConsoleRunsASuiteAndLogsItsResult() throws Exception {
		final File jar = File.createTempFile("project", ".jar");
		jar.deleteOnExit();
		final Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		mf.getMainAttributes().putValue("Bundle-SymbolicName", "h1.project" + System.nanoTime());
		// An empty bundle jar whose symbolic name is unique, so repeated runs never clash with a
		// bundle that is already installed.
		new JarOutputStream(new FileOutputStream(jar), mf).close();
		// the suite installs, starts, updates and uninstalls the project bundles that these name
		System.setProperty("mbs.bundles.base", jar.getParentFile().toURI().toString());
		System.setProperty("test.project.bundles", jar.getName());
		try {
			final String log = teeRun("tee.execute -tc " + SUITE);
			assertTrue(log, log.contains("INFO: BundleOperation tests: 6 passed, 0 failed"));
		} finally {
			System.clearProperty("mbs.bundles.base");
			System.clearProperty("test.project.bundles");
		}
	}

	@Test
	public void theTestConsoleRunsNoMoreTestsOfAClassWhoseSetUpFailed() throws Exception {
		// without test.project.bundles the suite's setUp fails; its uninstall test would uninstall every bundle
		final String log = teeRun("tee.execute -tc " + SUITE);
		// All six tests fail, and the program's own bundle must still be active afterwards.
		assertTrue(log, log.contains("INFO: BundleOperation tests: 0 passed, 6 failed"));
		assertEquals(Bundle.ACTIVE, Program.bundle().getState());
	}

	@Test
	public void theTestConsoleAnswersAnUnknownSuiteWithAnError() throws Exception {
		teeConsole();
		final String out = Program.command("tee.execute -tc com.zalnoren.NoSuite");
		// Both texts must appear in the command's output.
		assertTrue(out, out.contains("Unable to execute Task!") && out.contains("No test suite at com.zalnoren.NoSuite"));
	}

	@Test
	public void theTestConsoleRefusesANumberThatNamesNoTestCase() throws Exception {
		teeConsole();
		// A bare number is taken as a test case index, and 7 names none.
		final String out = Program.command("tee.execute -tc 7");
		assertTrue(out, out.contains("Invalid index: 7!"));
	}

	@Test
	public void theOsgiLibraryLoadsAndUnloadsItsContentBundle() throws Exception {
		final String name = "h8.content" + System.nanoTime();
		final File jar = contentJar(name);
		final Object lib = Program.service("com.zalnoren.tee.execution.osgi.OsgiLibrary");
		// loadContent is looked up by its URL parameter and must leave the jar installed and
		// active as the content bundle.
		lib.getClass().getMethod("loadContent", java.net.URL.class).invoke(lib, jar.toURI().toURL());
		final Bundle content = (Bundle) Program.call(lib, "getContentBundle");
		assertEquals(Bundle.ACTIVE, content.getState());
		// The manifest headers come back as a Dictionary and must carry the symbolic name given to
		// the jar.
		assertEquals(name, ((Dictionary<?, ?>) Program.call(lib, "getLibraryManifest")).get("Bundle-SymbolicName"));
		Program.call(lib, "unloadContent");
		assertEquals(Bundle.UNINSTALLED, content.getState());
	}

	@Test
	public void theOsgiLibraryLoadsContentAgainAfterItsContentBundleWasUninstalledElsewhere() throws Exception {
		final File jar = contentJar("h8.gone" + System.nanoTime());
		final Object lib = Program.service("com.zalnoren.tee.execution.osgi.OsgiLibrary");
		lib.getClass().getMethod("loadContent", java.net.URL.class).invoke(lib, jar.toURI().toURL());
		((Bundle) Program.call(lib, "getContentBundle")).uninstall();
		Program.call(lib, "unloadContent");
		lib.getClass().getMethod("loadContent", java.net.URL.class).invoke(lib, jar.toURI().toURL());
		assertEquals(Bundle.ACTIVE, ((Bundle) Program.call(lib, "getContentBundle")).getState());
		Program.call(lib, "unloadContent");
	}

	/** An empty bundle jar with the given symbolic name, deleted when the tests end. */
	private static File contentJar(final String name) throws Exception {
		final File jar = File.createTempFile("content", ".jar");
		jar.deleteOnExit();
		final Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		mf.getMainAttributes().putValue("Bundle-SymbolicName", name);
		// The jar stream is closed at once, so the file holds only the manifest.
		new JarOutputStream(new FileOutputStream(jar), mf).close();
		return jar;
	}

	@Test
	public void theOsgiLibraryMakesNoObjectWithoutContent() throws Exception {
		try {
			Program.call(Program.service("com.zalnoren.tee.execution.osgi.OsgiLibrary"), "createObject", "a.B");
			fail();
		} catch (final InvocationTargetException e) {
			// Without loaded content, createObject must throw IllegalStateException.
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}

	/**
	 * Static, so it is shared by all tests and never cleared; each test polls only for its own
	 * entry.
	 */
	private static final BlockingQueue<String> applianceActions = new LinkedBlockingQueue<>();

	private static Object appliance(final String id, final int kind) throws Exception {
		// Each appliance answers getId and getType, records invokeAction as id/action, and returns
		// its kind only for the one state variable name checked below.
		final Object cu = implement("org.welnetra.services.cu.spi.ManagedControlUnit", (proxy, m, args) -> {
			switch (m.getName()) {
			case "invokeAction":
				applianceActions.add(id + "/" + args[0]);
				return null;
			case "getId":
				return id;
			case "getType":
				return "DW_G1000";
			case "queryStateVariable":
				return "branemexId".equals(args[0]) ? Integer.valueOf(kind) : null;
			case "hashCode":
				// hashCode comes from the id, while equals is identity.
				return id.hashCode();
			case "equals":
				return proxy == args[0];
			default:
				return null;
			}
		});
		final Hashtable<String, Object> props = new Hashtable<>();
		props.put("device.type", "ehs");
		Program.context().registerService("org.welnetra.services.cu.spi.ManagedControlUnit", cu, props);
		return cu;
	}

	@Test
	public void theAppliancesAdminListsTheAppliancesByKind() throws Exception {
		// The dishwasher is registered before the oven, with kinds 7 and 2, so the oven coming
		// first shows the order follows the kind and not registration.
		appliance("dishwasher-2", 7);
		appliance("oven-1", 2);
		final Object admin = Program.service("com.branemex.xgw2000.gateway.remote.appdetails.XGWAppliancesAdmin");
		final Object[] list = (Object[]) Program.call(admin, "getAppliances");
		final java.util.List<Object> ids = new java.util.ArrayList<>();
		for (final Object a : list) {
			ids.add(Program.call(a, "getApplianceID"));
		}
		assertTrue(ids.toString(), ids.indexOf("oven-1") >= 0 && ids.indexOf("oven-1") < ids.indexOf("dishwasher-2"));
	}

	@Test
	public void theAppliancesAdminRunsAnOperationOfAnAppliance() throws Exception {
		// Waits for the control unit admin first, since the operation runs through it.
		cuAdmin();
		appliance("washer-3", 1);
		final Object admin = Program.service("com.branemex.xgw2000.gateway.remote.appdetails.XGWAppliancesAdmin");
		// TRUE means the admin found the unit by type and id and ran start on it.
		assertEquals(Boolean.TRUE, Program.call(admin, "executeOperation", "DW_G1000", "washer-3", "start"));
		// The action is recorded as washer-3/start by the proxy's invokeAction.
		assertEquals("washer-3/start", applianceActions.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void theAppliancesAdminAnswersFalseForAnUnknownApplianceType() throws Exception {
		final Object admin = Program.service("com.branemex.xgw2000.gateway.remote.appdetails.XGWAppliancesAdmin");
		// An unknown appliance type returns false instead of throwing.
		assertEquals(Boolean.FALSE, Program.call(admin, "executeOperation", "NO_SUCH_TYPE", "oven-1", "start"));
	}
}
