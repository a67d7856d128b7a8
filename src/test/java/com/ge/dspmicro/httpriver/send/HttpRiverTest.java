package com.ge.dspmicro.httpriver.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import bundle.Program;

/**
 * The HTTP river (014_send) and the technician console page (023_techconsole) as the start joins
 * them: a river configured to a test HTTPS server on 127.0.0.1 posts content there and reports the
 * answer to the status callbacks, the river's route validator pings through it, and the console
 * page takes an upload into its config folder.
 */
public class HttpRiverTest {

	/**
	 * Filters the river service lookup, and must appear both in the posted body and in the failed
	 * ping's list of rivers.
	 */
	private static final String RIVER = "test-river";
	/**
	 * Absolute path given as the home folder property; the upload test reads the written file back
	 * from under it.
	 */
	private static final File HOME = new File("target/http-river-home").getAbsoluteFile();

	private static HttpsServer server;
	/**
	 * Filled from the server's handler thread and the river's callback thread and drained by the
	 * tests with timed polls, so blocking queues carry the values across threads and the tests
	 * never wait forever.
	 */
	private static final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();
	private static final BlockingQueue<Object> statuses = new LinkedBlockingQueue<Object>();

	/**
	 * Runs the JDK's own keytool with the given arguments and fails the test unless it exits with
	 * 0.
	 */
	private static void keytool(final String... args) throws Exception {
		final String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Standard error is merged into the output, and the output is discarded by closing the
		// stream, so only the exit code is checked.
		p.getInputStream().close();
		assertEquals(0, p.waitFor());
	}

	@BeforeClass
	public static void start() throws Exception {
		// The console's folders and the clients' trust store are settings read when the parts start.
		System.setProperty("predix.home.dir", HOME.getPath());
		// A nanoTime-stamped name gives each run new store files, so keytool never meets an alias
		// s left in an existing store.
		final File keys = new File("target/http-river-" + System.nanoTime() + ".p12");
		final File trust = new File(keys.getPath() + ".trust");
		final File cert = new File(keys.getPath() + ".cer");
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "s", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret");
		// Exports the certificate and imports it alone into a second store. That store becomes the
		// clients' trust store: it trusts this self-signed server and holds no private key.
		keytool("-exportcert", "-alias", "s", "-keystore", keys.getPath(), "-storepass", "secret", "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "s", "-file", cert.getPath(), "-storetype", "PKCS12", "-keystore",
				trust.getPath(), "-storepass", "secret");
		System.setProperty("com.ge.dspmicro.httpclient.truststore.path", trust.getAbsolutePath());
		System.setProperty("com.ge.dspmicro.httpclient.truststore.password", "secret");
		System.setProperty("com.ge.dspmicro.httpclient.truststore.type", "PKCS12");

		// The server side loads the full store, key and certificate, to present during the TLS
		// handshake.
		final KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			ks.load(in, "secret".toCharArray());
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		final SSLContext ssl = SSLContext.getInstance("TLS");
		// No trust managers or random source are given, so the defaults are used.
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port; the river's destination host is built from the
		// bound port.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Reads the whole body byte by byte, queues "METHOD body", then answers 200 with the fixed
		// text stored, which the transfer test expects as the status message.
		server.createContext("/v1/save", exchange -> {
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) != -1;) {
				body.write(b);
			}
			posted.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
			final byte[] answer = "stored".getBytes(StandardCharsets.UTF_8);
			// Giving the length, 6 bytes for stored, before writing sends the reply with a fixed
			// length rather than chunked.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();

		final String callback = "com.ge.dspmicro.river.api.IRiverStatusCallback";
		// DATA is read through reflection as the static constant of the nested ContentCategory
		// type.
		final Object data = Program.type(callback + "$ContentCategory").getField("DATA").get(null);
		// Registers a proxy callback under the interface name; getContentCategory answers DATA and
		// transferStatusChange queues the status object.
		Program.context().registerService(callback, Program.implement(callback, (proxy, m, args) -> {
			switch (m.getName()) {
				case "transferStatusChange":
					statuses.add(args[0]);
					return null;
				case "getContentCategory":
					return data;
				// Identity-based hashCode and equals keep the proxy usable as a map or set key;
				// other methods return null.
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				default:
					return null;
			}
		}), null);

		final Object cm = Program.service("org.osgi.service.cm.ConfigurationAdmin");
		// Creates a new factory configuration of the river on each class run; update then hands it
		// the river's name, a random uuid and the server's host:port.
		final Object conf = Program.call(cm, "createFactoryConfiguration", "com.ge.dspmicro.httpriver.send", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("com.ge.dspmicro.httpriver.send.river.name", RIVER);
		props.put("com.ge.dspmicro.httpriver.send.river.uuid", UUID.randomUUID().toString());
		props.put("com.ge.dspmicro.httpriver.send.destination.host", "127.0.0.1:" + server.getAddress().getPort());
		// Invokes update(Dictionary) found on the Configuration interface with the Hashtable of
		// properties.
		Program.type("org.osgi.service.cm.Configuration").getMethod("update", java.util.Dictionary.class).invoke(conf, props);
	}

	@AfterClass
	public static void stop() {
		// server is still null if start failed before create, and the guard keeps cleanup from
		// throwing.
		if (server != null) {
			// A delay of 0 closes the server at once without waiting for open exchanges.
			server.stop(0);
		}
	}

	private static Object river() throws Exception {
		// The filter picks this test's river by its configured name among any other rivers
		// registered.
		return Program.service("com.ge.dspmicro.river.api.IRiverSend", "(com.ge.dspmicro.httpriver.send.river.name=" + RIVER + ")");
	}

	/** Pings the HTTP river route with the given parameters; returns the pong. */
	private static Object ping(final Map<String, Object> params) throws Exception {
		final Object route = Program.service("com.ge.dspmicro.validateroute.api.IValidateRoute",
				"(component.name=com.ge.dspmicro.httpriver.send.ping)");
		river();
		// Pongs arrive through notify with the pong as its second argument; the queue carries it
		// back from whatever thread calls notify.
		final BlockingQueue<Object> pongs = new LinkedBlockingQueue<Object>();
		final Object notification = Program.implement("com.ge.dspmicro.validateroute.api.IPongNotification",
				(proxy, m, args) -> m.getName().equals("notify") && pongs.add(args[1]) ? null : null);
		final Object message = Program.call(route, "createPingMessage", params, notification);
		Program.call(route, "ping", message);
		// Waits at most 20 s; null means notify never came, and the test fails with no pong.
		final Object pong = pongs.poll(20, TimeUnit.SECONDS);
		assertNotNull("no pong", pong);
		return pong;
	}

	@Test
	public void theRiverPostsContentAndReportsTheAnswer() throws Exception {
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("contentType", "text/plain");
		// transfer returns the transfer id, which picks this transfer's status out of the shared
		// queue below.
		final Object id = Program.call(river(), "transfer",
				new ByteArrayInputStream("hello river".getBytes(StandardCharsets.UTF_8)), headers);
		Object status = null;
		// Polls in 1 s steps for up to 20 s, skipping statuses of other transfers, until one
		// carries this transfer's uuid.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			final Object s = statuses.poll(1, TimeUnit.SECONDS);
			if (s != null && id.equals(Program.call(s, "getTransferUuid"))) {
				status = s;
				break;
			}
		}
		assertNotNull("no status for the transfer", status);
		assertEquals(200, Program.call(status, "getStatusCode"));
		assertEquals("stored", Program.call(status, "getStatusMessage"));
		String body = null;
		// Other posts may be queued before this one, so bodies are drained until one holds the
		// content; each poll waits up to 5 s, and an empty poll fails the test.
		while (body == null || !body.contains("hello river")) {
			body = posted.poll(5, TimeUnit.SECONDS);
			assertNotNull("the server got no post with the content", body);
		}
		// Besides the content, the posted body must carry the river's name and the transfer id.
		assertTrue(body, body.startsWith("POST ") && body.contains(RIVER) && body.contains(id.toString()));
	}

	@Test
	public void aPingThroughTheRiverPongsSuccessfully() throws Exception {
		// The ping names the river through the river parameter.
		final Object pong = ping(Collections.<String, Object>singletonMap("river", RIVER));
		assertEquals("SUCCESSFUL", String.valueOf(Program.call(pong, "getPongStatus")));
	}

	@Test
	public void aPingNamingAnUnknownRiverFailsAndNamesTheRivers() throws Exception {
		// just after the start the route may not have bound the river yet: until then it answers that it has none
		Object pong = null;
		String text = "";
		// Up to 50 tries, 100 ms apart, while the message starts with No HTTP river. pong is null
		// only before the first try, because ping asserts it.
		for (int i = 0; i < 50 && (pong == null || text.startsWith("No HTTP river")); i++, Thread.sleep(pong == null ? 0 : 100)) {
			pong = ping(Collections.<String, Object>singletonMap("river", "no-such-river"));
			text = (String) Program.call(pong, "getMessage");
		}
		assertEquals("FAILED", String.valueOf(Program.call(pong, "getPongStatus")));
		// The failure message must name both the unknown river and the configured one.
		assertTrue(text, text.contains("no-such-river") && text.contains(RIVER));
	}

	/** Posts an upload of one file to the tech console page; returns the JSON it answers. */
	private static String upload(final String destDir, final String name, final byte[] content) throws Exception {
		// The console page is the servlet registered with the web console label techconsole.
		final Object page = Program.service("javax.servlet.Servlet", "(felix.webconsole.label=techconsole)");
		Program.service("com.ge.dspmicro.webconsole.techconsole.ITechConsoleConfigManager", null);
		final Class<?> itemType = Program.type("org.apache.commons.fileupload.FileItem");
		// A proxy FileItem answers only what the upload needs: the name, the size, false for
		// isFormField, the content as a stream, and write, which saves the content to the file it
		// is given.
		final Object item = Program.implement(itemType.getName(), (proxy, m, args) -> {
			switch (m.getName()) {
				case "getName":
					return name;
				case "getSize":
					return (long) content.length;
				case "isFormField":
					return false;
				case "getInputStream":
					return new ByteArrayInputStream(content);
				case "write":
					Files.write(((File) args[0]).toPath(), content);
					return null;
				default:
					return null;
			}
		});
		// An array typed as FileItem, not Object, holds the one item under the filesToUpload
		// field.
		final Object items = Array.newInstance(itemType, 1);
		Array.set(items, 0, item);
		final Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("filesToUpload", items);
		final Object req = Program.implement("javax.servlet.http.HttpServletRequest", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getMethod":
					return "POST";
				case "getParameter":
					// Only action and destdir have values: action=upload selects the upload, and
					// destdir is the target folder, relative to the home folder.
					return "action".equals(args[0]) ? "upload" : "destdir".equals(args[0]) ? destDir : null;
				case "getAttribute":
					// The file fields are handed over as the request attribute under which the web
					// console keeps parsed file uploads.
					return "org.apache.felix.webconsole.fileupload".equals(args[0]) ? fields : null;
				default:
					return null;
			}
		});
		final StringWriter out = new StringWriter();
		final PrintWriter writer = new PrintWriter(out);
		// Only getWriter answers; the JSON the page writes through it is collected in out.
		final Object resp = Program.implement("javax.servlet.http.HttpServletResponse",
				(proxy, m, args) -> m.getName().equals("getWriter") ? writer : null);
		// service is called directly on the servlet, with no HTTP server between.
		Program.call(page, "service", req, resp);
		return out.toString();
	}

	@Test
	public void theConsolePageTakesAnUploadIntoItsConfigFolder() throws Exception {
		final String json = upload("appdata/techconsole", "settings.txt", "level=3\n".getBytes(StandardCharsets.UTF_8));
		// Bytes 8 is the length of level=3 plus its newline.
		assertTrue(json, json.contains("\"FileName\":\"settings.txt\"") && json.contains("\"Bytes\":8"));
		assertEquals("level=3\n", new String(Files.readAllBytes(new File(HOME, "appdata/techconsole/settings.txt").toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void theConsolePageRefusesAFolderOutsideItsConfigFolders() throws Exception {
		// A destination that climbs out with .. must be refused, and the error echoes the folder
		// asked for in FileName.
		final String json = upload("../etc", "passwd", "x".getBytes(StandardCharsets.UTF_8));
		assertTrue(json, json.contains("\"Error\"") && json.contains("\"FileName\":\"../etc\""));
	}
}
