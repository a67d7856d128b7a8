/*
 * Tests the installer application through its services and REST resources, reached by name through
 * Program and DatabaseServices. A login helper creates a new user, turns on the HTTP login servlet
 * and returns the session cookie. A request helper sends REST calls with that cookie and retries
 * while the resources are still being published. The project service only appears once a data link
 * is registered; the link is kept in a static field for the whole class. Other tests register
 * services or change configurations and undo them in finally blocks.
 */
package com.hg.hagerpilot.system.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import com.hg.osgi.fwk.database.DatabaseServices;
import com.sun.net.httpserver.HttpServer;

import bundle.Program;

/**
 * The installer application as the start joins it: the pilot service (040) following the opened
 * installation and the remote manager's online status, the pilot (033) and model (042) backup
 * providers, and the handover REST resource (035) over its manager (036) and the account service
 * (038) on 127.0.0.1; the project service (040) makes and opens installations.
 */
public class SystemApplicationTest {

	private static final String PILOT = "com.hg.hagerpilot.system.application.services.WelveraPilotService";

	/**
	 * Counter added to generated user names so that two logins within one clock tick still differ.
	 */
	private static int users;

	private static Object pilot() throws Exception {
		return DatabaseServices.await(PILOT);
	}

	/**
	 * Picks a backup provider by component name; at least one must match, since
	 * getAllServiceReferences returns null when none do.
	 */
	private static Object provider(final String component) throws Exception {
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
				"com.zalnoren.mbs.services.backup.BackupProvider", "(component.name=" + component + ")");
		return Program.context().getService(refs[0]);
	}

	/** Polls the pilot service's getter until it answers the expected value (or 10 s pass). */
	private static void awaitPilot(final String getter, final Object expected) throws Exception {
		// Up to 100 tries 100 ms apart; the assertion after the loop reports the last value if it
		// never matched.
		for (int i = 0; i < 100 && !expected.equals(Program.call(pilot(), getter)); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, Program.call(pilot(), getter));
	}

	@Test
	public void thePilotServiceFollowsTheOpenedInstallation() throws Exception {
		assertEquals("ACTIVE", Program.call(pilot(), "getStatus").toString());
		final Object admin = DatabaseServices.await("com.welvera.knxng.services.installation.InstallationManagerAdmin");
		// The new installation is added, then opened by its id; opening it should turn on the
		// Txa100 flag the pilot reports.
		final Object added = Program.call(admin, "addInstallation",
				Program.type("com.welvera.knxng.services.installation.entity.Installation").getConstructor(String.class)
						.newInstance("Pilot"));
		Program.call(admin, "open", Program.call(added, "getId"));
		awaitPilot("getTxa100Enabled", true);
	}

	@Test
	public void theRemoteManagerOnlineStatusFollowsTheManagementAgent() throws Exception {
		// Ensures the pilot service is active before the management agent is registered.
		pilot();
		// The agent answers getCurrentOnlineStatus with status.connected, handles hashCode and
		// equals by identity, and returns null for anything else.
		final Object agent = Program.implement("com.zalnoren.mprm.gateway.agent.ManagementAgentAdmin",
				(proxy, m, args) -> m.getName().equals("getCurrentOnlineStatus") ? "status.connected"
						: m.getName().equals("hashCode") ? System.identityHashCode(proxy)
								: m.getName().equals("equals") ? proxy == args[0] : null);
		final ServiceRegistration<?> registered = Program.context()
				.registerService("com.zalnoren.mprm.gateway.agent.ManagementAgentAdmin", agent, null);
		try {
			// the test stands in for the management agent, which holds the sync plugins and asks them to sync
			Program.call(Program.service("com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin"),
					"flushPendingStateChanges");
			awaitPilot("getRemoteManagerOnline", true);
		} finally {
			registered.unregister();
		}
		// Once the agent is unregistered the pilot must report offline again.
		awaitPilot("getRemoteManagerOnline", false);
	}

	@Test
	public void aPilotBackupOfAnotherBoxReinitialisesTheHandover() throws Exception {
		// The backup is a zip whose first two entries are the serial number and the software
		// version.
		final Object provider = provider("com.hg.hagerpilot.backup.services.impl.WelveraPilotBackupProvider");
		final ByteArrayOutputStream saved = new ByteArrayOutputStream();
		Program.call(provider, "backup", (OutputStream) saved);
		final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved.toByteArray()));
		assertEquals("SerialNumber.txt", zip.getNextEntry().getName());
		assertEquals("SoftwareVersion.txt", zip.getNextEntry().getName());

		final Object handover = DatabaseServices.await("com.hg.hagerpilot.handover.services.HandoverService");
		// Setting RUNTIME first makes the reset done by the restore visible in the state.
		Program.call(handover, "setHandoverState", runtime());
		final ByteArrayOutputStream other = new ByteArrayOutputStream();
		// Closing the stream writes the zip's directory before the bytes are read; the archive
		// holds only a serial number that differs from this box.
		try (ZipOutputStream out = new ZipOutputStream(other)) {
			out.putNextEntry(new ZipEntry("SerialNumber.txt"));
			out.write("another-box".getBytes(StandardCharsets.UTF_8));
		}
		// The restore is accepted, and because the serial number differs the handover state falls
		// back to the factory state.
		assertEquals(true, Program.call(provider, "restore", new ByteArrayInputStream(other.toByteArray()), "1.0.0"));
		assertEquals("FACTORY_NO_INSTALLER_NO_MYHAGER", Program.call(handover, "getHandoverState").toString());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object runtime() throws Exception {
		// A raw Class allows Enum.valueOf on an enum type that is known only by name.
		return Enum.valueOf((Class) Program.type("com.hg.hagerpilot.handover.enums.HandoverState"), "RUNTIME");
	}

	@Test
	public void aModelBackupIsRestoredOnTheSameModel() throws Exception {
		final Object provider = provider("com.hg.hagerpilot.system.sexuage.services.impl.SexuageBackupProvider");
		final ByteArrayOutputStream saved = new ByteArrayOutputStream();
		Program.call(provider, "backup", (OutputStream) saved);
		// The backup is restored at once on the same provider, so the model is the same and the
		// restore must succeed.
		assertEquals(true, Program.call(provider, "restore", new ByteArrayInputStream(saved.toByteArray()), "1.0.0"));
	}

	@Test
	public void theHandoverCountrySetOverRestIsReadBack() throws Exception {
		final String login = login();
		final Object[] state = request("GET", "/API/handover/state", null, login);
		assertEquals(state[1].toString(), 200, state[0]);
		assertTrue(state[1].toString(), state[1].toString().contains("\"state\""));
		// Setting the country to france should make the ISO code read back as FR.
		assertEquals(200, request("POST", "/API/handover/country", "{\"country\":\"france\"}", login)[0]);
		final Object[] country = request("GET", "/API/handover/country", null, login);
		assertTrue(country[1].toString(), country[1].toString().contains("france"));
		assertTrue(request("GET", "/API/handover/codecountryiso", null, login)[1].toString().contains("FR"));
	}

	@Test
	public void theCredentialsAreCheckedAtTheAccountHub() throws Exception {
		final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();
		// Port 0 makes the system pick a free port, which is read back below for the hub address.
		final HttpServer hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Reads the whole request body, records it, and answers 200 with JSON that marks the
		// credentials valid.
		hub.createContext("/iot/login", exchange -> {
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				for (int b; (b = in.read()) != -1;) {
					body.write(b);
				}
			}
			posted.add(body.toString("UTF-8"));
			final byte[] answer = "{\"valid\":true,\"myWelveraId\":\"42\",\"token\":\"t\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The content length must match the bytes written, or the client would wait for more.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		hub.start();
		try {
			final Object config = Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration",
					"MyWelveraServiceImpl", null);
			final Hashtable<String, Object> props = new Hashtable<String, Object>();
			// The configured base URI uses the port the hub really got.
			props.put("myProductHubBaseURI", "http://127.0.0.1:" + hub.getAddress().getPort());
			props.put("myProductHubIoTLoginURISuffixe", "/iot/login");
			props.put("myProductHubOrigin", "pilot-test");
			props.put("myProductHubLogin", "gateway");
			props.put("myProductHubPassword", "secret");
			Program.call(config, "update", props);
			final String login = login();
			// the account service takes the new hub address a moment after the update
			Object[] checked = null;
			// Repeats the check until the hub has received a post, up to 50 tries 200 ms apart;
			// checked keeps the answer to the last try.
			for (int i = 0; i < 50 && posted.isEmpty(); i++, Thread.sleep(200)) {
				checked = request("POST", "/API/handover/checkcredentials",
						"{\"identifiant\":\"fitter@example.org\",\"password\":\"pw\"}", login);
			}
			final String sent = posted.poll(1, TimeUnit.SECONDS);
			// The forwarded body must carry both the user's identifier and the configured origin.
			assertTrue(String.valueOf(sent), sent != null && sent.contains("fitter@example.org") && sent.contains("pilot-test"));
			assertEquals(checked[1].toString(), 200, checked[0]);
			// The resource returns the hub's validity as a bare true.
			assertEquals("true", checked[1].toString().trim());
		} finally {
			hub.stop(0);
		}
	}

	@Test
	public void anInstallerWithoutAUserIsRefused() throws Exception {
		// An empty JSON object names no user, so the handover resource answers 500.
		final Object[] refused = request("POST", "/API/handover/createinstaller", "{}", login());
		assertEquals(refused[1].toString(), 500, refused[0]);
		assertTrue(refused[1].toString(), refused[1].toString().contains("Handover error"));
	}

	/**
	 * Name, reference P-1, a description and no customer.
	 */
	private static Object project(final String name) throws Exception {
		return Program.type("com.hg.hagerpilot.system.application.objects.ProjectDescriptor")
				.getConstructor(String.class, String.class, String.class,
						Program.type("com.hg.hagerpilot.system.application.objects.CustomerDescriptor"))
				.newInstance(name, "P-1", "made by the test", null);
	}

	/**
	 * Set once and kept for the class, so the project service stays registered between tests.
	 */
	private static ServiceRegistration<?> link;

	/**
	 * The project service, which comes once the Domovea importer has the KNX bus: a stand-in data link, kept for
	 * the rest of the class so that its services do not come and go under the other tests.
	 */
	private static synchronized Object projects() throws Exception {
		if (link == null) {
			// Every call to the link is answered with Program.UNANSWERED.
			link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		}
		return DatabaseServices.await("com.hg.hagerpilot.system.application.services.ProjectService");
	}

	@Test
	public void aProjectMadeByTheProjectServiceIsOpenedAndNamed() throws Exception {
		final Object id = Program.call(projects(), "create", project("Villa"));
		final Object admin = DatabaseServices.await("com.welvera.knxng.services.installation.InstallationManagerAdmin");
		// Creating a project also opens it as the current installation, and the returned id is
		// that installation's id.
		assertEquals(id, Program.call(Program.call(admin, "getCurrentInstallation"), "getId"));
		assertEquals("Villa", Program.call(projects(), "getProjectName"));
	}

	@Test
	public void aProjectWithANameOverAHundredCharactersIsRefused() throws Exception {
		try {
			// A string of 101 NUL characters with each one replaced by n gives 101 n's, one over
			// the 100 character limit.
			Program.call(projects(), "create", project(new String(new char[101]).replace('\0', 'n')));
			fail("a project with a name of 101 characters was made");
		} catch (final InvocationTargetException e) {
			assertEquals("com.hg.hagerpilot.system.application.exceptions.ProjectException", e.getCause().getClass().getName());
			assertEquals("Problem during creation project", e.getCause().getMessage());
		}
	}

	/** The session cookie of a new user of the user admin, logged in at the HTTP extender's login servlet. */
	private static String login() throws Exception {
		// The nanosecond clock in base 36 plus the counter gives a user name not used before, for
		// example app-<clock>-0 for the first login.
		final String user = "app-" + Long.toString(System.nanoTime(), 36) + "-" + users++;
		final Object handler = DatabaseServices.await("com.zalnoren.mbs.impl.services.remote.useradmin.Handler");
		Program.call(handler, "createUser", user, "secret");
		// Policies granting all permissions to the new user are created only where a policy admin
		// is running.
		if (Program.service("com.zalnoren.mbs.services.policy.PolicyAdmin") != null) {
			Program.command("policy.create -f -t perms -id all-" + user
					+ " {name:'Everything',description:'all',perms:'(java.security.AllPermission)'}");
			Program.command("policy.create -i -t useradmin -id " + user + " {name:'" + user + "',description:'rest'}");
			Program.command("policy.sp -t useradmin -id " + user + " -m all-" + user + "@perms");
		}
		// The extender configuration is pushed straight into its ManagedService so that only the
		// login servlet is registered.
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("org.osgi.service.cm.ManagedService",
				"(service.pid=com.zalnoren.mbs.impl.services.http.extender.HttpExtenderConfiguration)");
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("registerLoginServlet", true);
		props.put("registerRequestFilter", false);
		props.put("registerHttpErrorHandler", false);
		props.put("registerDefaultHttpContext", false);
		Program.call(Program.context().getService(refs[0]), "updated", props);
		// Retries after a refused connection every 200 ms; the 101st refusal, about 20 s in, is
		// thrown.
		for (int i = 0;; i++, Thread.sleep(200)) {
			try {
				final HttpURLConnection c = (HttpURLConnection) new URL(base() + "/system/http/login").openConnection();
				// Redirects are not followed so that the 302 and its Set-Cookie header can be
				// read.
				c.setInstanceFollowRedirects(false);
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(("u=" + user + "&p=secret&referer=%2F").getBytes(StandardCharsets.UTF_8));
				}
				assertEquals(302, c.getResponseCode());
				// Keeps only name=value, the part before the first semicolon.
				return c.getHeaderField("Set-Cookie").split(";")[0];
			} catch (final java.net.ConnectException e) {
				// the HTTP server opens its port a while after the start
				if (i == 100) {
					throw e;
				}
			}
		}
	}

	private static String base() throws Exception {
		// The HTTP port comes from the framework property.
		return "http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port");
	}

	/** Status and body; waits while the publisher has not yet published the resource. */
	private static Object[] request(final String method, final String path, final String body, final String login)
			throws Exception {
		for (int i = 0;; i++, Thread.sleep(200)) {
			final HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("Cookie", login);
			c.setRequestProperty("Accept", "application/json");
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			final int status = c.getResponseCode();
			// Status 400 and above is read from the error stream, which may be null, hence the
			// null check in the loop.
			final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			for (int b; in != null && (b = in.read()) != -1;) {
				text.write(b);
			}
			// while the publisher reloads its resources it answers 503, or 404 without a body
			if (status != 503 && !(status == 404 && text.size() == 0) || i == 100) {
				return new Object[] { status, text.toString("UTF-8") };
			}
		}
	}
}
