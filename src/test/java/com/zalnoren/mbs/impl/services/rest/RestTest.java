package com.zalnoren.mbs.impl.services.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The REST resources as the JAX-RS publisher serves them through the HTTP service on 127.0.0.1:
 * the M2M root (417), remote events by long polling (414) fed by the platform state handler (409),
 * errors described by the default mapper and the Jackson provider (412, 418, 491), the REST
 * documentation servlet (413), the Jersey client builder (492), the invoker policy (416), the collection
 * pages (412), the javax.websocket push of remote events (415) and the backup files of the remote backup (405).
 */
public class RestTest {

	/**
	 * Unique per run: the nanosecond clock written in base 36. The user, configuration, file and
	 * accessor names of one run therefore do not meet those of an earlier one.
	 */
	private static final String USER = "rest-" + Long.toString(System.nanoTime(), 36);

	/**
	 * Session cookie of USER, set once by auth() and shared by every test of this class and of
	 * RestPolicyTest.
	 */
	private static String auth;

	/** A user of the user admin, made through the remote user admin handler (411), to log in with. */
	static synchronized String auth() throws Exception {
		// Lazy set-up under the class lock. The handler is awaited up to 100 times, 100 ms apart,
		// since it may be registered after the tests start.
		if (auth == null) {
			Object handler = null;
			for (int i = 0; i < 100 && handler == null; i++, Thread.sleep(100)) {
				handler = Program.service("com.zalnoren.mbs.impl.services.remote.useradmin.Handler");
			}
			auth = login(handler, USER);
			// Checked after login, so the policies are made only when a policy admin exists at
			// this moment.
			if (Program.service("com.zalnoren.mbs.services.policy.PolicyAdmin") != null) {
				// with a policy admin, the invoker policy lets through only what the user's identity may do
				Program.command("policy.create -f -t perms -id all-" + USER
						+ " {name:'Everything',description:'all',perms:'(java.security.AllPermission)'}");
				// The identity is made after the permissions policy, and the link comes last,
				// since it names both by id.
				Program.command("policy.create -i -t useradmin -id " + USER + " {name:'" + USER + "',description:'rest'}");
				Program.command("policy.sp -t useradmin -id " + USER + " -m all-" + USER + "@perms");
			}
		}
		return auth;
	}

	/** The session cookie of a user of the user admin, logged in at the HTTP extender's login servlet. */
	static String login(final Object handler, final String user) throws Exception {
		// The user gets the fixed password that the login form below sends.
		Program.call(handler, "createUser", user, "secret");
		// The HTTP extender's configuration target; it must be registered, since its first
		// reference is used without a check.
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("org.osgi.service.cm.ManagedService",
				"(service.pid=com.zalnoren.mbs.impl.services.http.extender.HttpExtenderConfiguration)");
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The extender is updated to register the login servlet, and not the request filter, error
		// handler or default context, so the form can be posted below.
		props.put("registerLoginServlet", true);
		props.put("registerRequestFilter", false);
		props.put("registerHttpErrorHandler", false);
		props.put("registerDefaultHttpContext", false);
		Program.call(Program.context().getService(refs[0]), "updated", props);
		final HttpURLConnection c = (HttpURLConnection) new URL(base() + "/system/http/login").openConnection();
		// Redirects are not followed, so the 302 and its Set-Cookie header are read from this
		// response.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("u=" + user + "&p=secret&referer=%2F").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, c.getResponseCode());
		// Only the name=value pair before the first ';' is kept, which is the form a Cookie
		// request header takes.
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	static String base() throws Exception {
		// The port is the framework property the HTTP service listens on.
		return "http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port");
	}

	/** Status and body of a request; waits for the server and for the resources to be published. */
	static Object[] request(final String method, final String path, final String body) throws Exception {
		// Sends as USER, creating and logging it in on first use.
		return request(method, path, body, auth());
	}

	static Object[] request(final String method, final String path, final String body, final String login) throws Exception {
		// Unbounded loop in which each pass opens a new connection. The pass with i equal to 100
		// gives up: a connection failure is rethrown, and an answer that is not yet published is
		// returned as it is.
		for (int i = 0;; i++) {
			final HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("Cookie", login);
			c.setRequestProperty("Accept", "application/json");
			final int status;
			try {
				if (body != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/json");
					try (OutputStream out = c.getOutputStream()) {
						out.write(body.getBytes(StandardCharsets.UTF_8));
					}
				}
				// getResponseCode sends the request; a refused connection fails here or when the
				// output stream opens.
				status = c.getResponseCode();
			} catch (final java.net.ConnectException e) {
				// the HTTP server opens its port a while after the start
				if (i == 100) {
					throw e;
				}
				Thread.sleep(200);
				continue;
			}
			// Error statuses have their body in the error stream, which can be null when there is
			// no body, hence the check.
			final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (in != null) {
				// Read byte by byte and decoded as UTF-8 only at the end, so multi-byte characters
				// are never split.
				for (int b; (b = in.read()) != -1;) {
					text.write(b);
				}
			}
			// while the publisher reloads its resources it answers 503
			final boolean unpublished = status == 503 || status == 404 && text.size() == 0 && path.startsWith("/m2m");
			if (!unpublished || i == 100) {
				// The status is boxed to an Integer, so tests compare r[0] with int literals
				// through assertEquals(Object, Object).
				return new Object[] { status, text.toString("UTF-8") };
			}
			Thread.sleep(200);
		}
	}

	@Test
	public void m2mRootLinksTheApis() throws Exception {
		// The root lists each API with its href and the method to use.
		final Object[] r = request("GET", "/m2m", null);
		assertEquals(r[1].toString(), 200, r[0]);
		assertTrue(r[1].toString(), r[1].toString().contains("\"href\":\"/m2m/re\""));
		assertTrue(r[1].toString(), r[1].toString().contains("\"method\":\"GET\""));
		final Object[] version = request("GET", "/m2m/version", null);
		assertTrue(version[1].toString(), version[1].toString().contains("\"specificationVersion\":\"1.0.0\""));
	}

	@Test
	public void subscriptionCollectsThePlatformStateEvents() throws Exception {
		// A subscription to every platform state topic; 201 answers its creation.
		final Object[] created = request("POST", "/m2m/re/subscriptions",
				"{\"criteria\":[{\"topics\":[\"com/zalnoren/services/ps/*\"]}]}");
		assertEquals(created[1].toString(), 201, created[0]);
		// the new subscription's id ends its link
		final String id = created[1].toString().replaceAll(".*/subscriptions/([^\"]+)\".*", "$1");

		// the platform state handler posts each state change as an event; the subscription listens
		// once its handler is registered, so the change is posted until it is collected
		Object[] events = null;
		// Up to ten rounds of a posted change followed by a long poll of up to 1000 ms. The loop
		// ends as soon as a body mentions ps_changed.
		for (int i = 0; i < 10 && (events == null || !events[1].toString().contains("ps_changed")); i++) {
			for (final ServiceReference<?> ref : Program.context().getAllServiceReferences(
					"com.zalnoren.mbs.services.platform.PlatformStateListener", null)) {
				final Object listener = Program.context().getService(ref);
				// Only the platform state handler's listeners are called, with state 7, which the
				// event must carry back as platformState.
				if (listener.getClass().getName().startsWith("com.zalnoren.mbs.impl.services.remote.pshandler.")) {
					Program.call(listener, "stateChanged", 7);
				}
			}
			events = request("GET", "/m2m/re/events/" + id + "?timeout=1000", null);
		}
		assertEquals(events[1].toString(), 200, events[0]);
		assertTrue(events[1].toString(), events[1].toString().contains("\"topic\":\"com/zalnoren/services/ps/ps_changed\""));
		assertTrue(events[1].toString(), events[1].toString().contains("\"platformState\":7"));

		// The subscription is removed at the end; 204 answers the delete.
		assertEquals(204, request("DELETE", "/m2m/re/subscriptions/" + id, null)[0]);
	}

	@Test
	public void subscriptionCollectsConfigurationAndUserAdminEvents() throws Exception {
		// Listens to all configuration events and all user admin events.
		final Object[] created = request("POST", "/m2m/re/subscriptions", "{\"criteria\":[{\"topics\":"
				+ "[\"org/osgi/service/cm/ConfigurationEvent/*\",\"org/osgi/service/useradmin/UserAdmin/*\"]}]}");
		final String id = created[1].toString().replaceAll(".*/subscriptions/([^\"]+)\".*", "$1");
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("a", "b");
		// A configuration of a pid unique to the run is updated with one property, which raises
		// the CM_UPDATED event.
		Program.call(Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration",
				"rest-test." + USER, null), "update", props);
		// Type 1 is Role.USER of the OSGi user admin; creating the role raises ROLE_CREATED.
		Program.call(Program.service("org.osgi.service.useradmin.UserAdmin"), "createRole", "role-" + USER, 1);
		String events = "";
		// The bodies of up to ten polls of up to 500 ms each are joined, since the two events may
		// arrive in different polls.
		for (int i = 0; i < 10 && !(events.contains("CM_UPDATED") && events.contains("ROLE_CREATED")); i++) {
			final Object[] r = request("GET", "/m2m/re/events/" + id + "?timeout=500", null);
			assertEquals(r[1].toString(), 200, r[0]);
			events += r[1];
		}
		// the configuration event's service reference is left out
		assertTrue(events, events.contains("\"cm.pid\":\"rest-test." + USER + "\"") && events.contains("ROLE_CREATED"));
		assertEquals(204, request("DELETE", "/m2m/re/subscriptions/" + id, null)[0]);
	}

	@Test
	public void unknownSubscriptionAndEmptyCriteriaAreDescribedErrors() throws Exception {
		// Each error body carries its own code: the unknown id gives 404 and the empty criteria
		// give 400.
		final Object[] unknown = request("GET", "/m2m/re/subscriptions/no-such-id", null);
		assertEquals(404, unknown[0]);
		assertTrue(unknown[1].toString(), unknown[1].toString().contains("\"code\":50401"));

		final Object[] empty = request("POST", "/m2m/re/subscriptions", "{\"criteria\":[]}");
		assertEquals(400, empty[0]);
		assertTrue(empty[1].toString(), empty[1].toString().contains("\"code\":50103"));
	}

	@Test
	public void restDocumentationListsNoUnknownService() throws Exception {
		// The documentation list is served in Swagger form; the id of no service gives 404.
		final Object[] list = request("GET", "/restdoc/service.json", null);
		assertEquals(list[1].toString(), 200, list[0]);
		assertTrue(list[1].toString(), list[1].toString().contains("\"swaggerVersion\""));
		assertEquals(404, request("GET", "/restdoc/service/999999.json", null)[0]);
	}

	@Test
	public void anErrorCauseIsDescribedWithoutItsStacktrace() throws Exception {
		// an offset that is no number is refused; the exception's cause is its NumberFormatException
		final Object[] r = Program.http("GET", "/m2m/dm/devices?offset=abc", null, Program.login());
		assertEquals(r[1].toString(), 400, r[0]);
		assertTrue(r[1].toString(), r[1].toString().contains("java.lang.NumberFormatException"));
		// forInputString is the NumberFormatException factory that shows in the cause's stack
		// frames; its absence shows that no stack trace is written.
		assertTrue(r[1].toString(), !r[1].toString().contains("forInputString"));
	}

	@Test
	public void jerseyClientReadsTheM2mRoot() throws Exception {
		// Makes sure the resources are published and USER is logged in before the client runs.
		request("GET", "/m2m", null);
		// code of the program runs with the program's classes as its context class loader
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The Client type's class loader is the program's class loader here; the previous loader
		// is restored in finally.
		Thread.currentThread().setContextClassLoader(Program.type("javax.ws.rs.client.Client").getClassLoader());
		try {
			readVersionWithTheClient();
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	private static void readVersionWithTheClient() throws Exception {
		// All client types come from the program's class space, so every call is made by
		// reflection.
		final Class<?> clientType = Program.type("javax.ws.rs.client.Client");
		final Object client = Program.type("com.zalnoren.mbs.services.rest.client.jersey.SecureClientBuilder")
				.getMethod("newClient", Program.type("org.osgi.framework.BundleContext"))
				.invoke(null, Program.bundle().getBundleContext());
		final Object target = clientType.getMethod("target", String.class).invoke(client, base() + "/m2m/version");
		final Object builder = Program.type("javax.ws.rs.client.WebTarget").getMethod("request", String[].class)
				.invoke(target, (Object) new String[] { "application/json" });
		final Class<?> builderType = Program.type("javax.ws.rs.client.Invocation$Builder");
		// The client sends USER's session cookie, as request() does.
		builderType.getMethod("header", String.class, Object.class).invoke(builder, "Cookie", auth());
		final Object response = builderType.getMethod("get").invoke(builder);
		final Class<?> responseType = Program.type("javax.ws.rs.core.Response");
		assertEquals(200, responseType.getMethod("getStatus").invoke(response));
		final Object text = responseType.getMethod("readEntity", Class.class).invoke(response, String.class);
		assertTrue(text.toString(), text.toString().contains("\"implementationVersion\":\"1.0.0\""));
		clientType.getMethod("close").invoke(client);
	}

	private static Object pages() throws Exception {
		Object pages = null;
		// Waits up to 100 times, 100 ms apart, for the page service. The increment sleeps only
		// while none is found, and a null after that is returned as it is.
		for (int i = 0; i < 100 && pages == null; i++, Thread.sleep(pages == null ? 100 : 0)) {
			pages = Program.service("com.zalnoren.mbs.services.rest.pagination.CollectionPageService");
		}
		return pages;
	}

	@Test
	public void collectionPagesServeTheirSlices() throws Exception {
		final Object pages = pages();
		final String id = "pages-" + USER;
		// Three items are kept for the session under an id unique to the run.
		Program.call(pages, "addCollectionPageAccessor", java.util.Arrays.asList("a", "b", "c"), "session", id);
		final Object accessor = Program.call(pages, "getCollectionPageAccessor", id);
		// Offset 0 and size 2 give the first two items; the page is copied into a list so its text
		// can be compared.
		assertEquals("[a, b]", new java.util.ArrayList<Object>((java.util.Collection<?>) Program.call(accessor, "getPage", 0, 2)).toString());
		// Offset 2 and size 2 give only the one item left, which reaches the end.
		final Object last = Program.call(accessor, "getPage", 2, 2);
		assertEquals("[c]", new java.util.ArrayList<Object>((java.util.Collection<?>) last).toString());
		assertEquals(2, Program.call(last, "getOffset"));
		// by default the accessor goes once its last page is read
		assertNull(Program.call(pages, "getCollectionPageAccessor", id));
	}

	@Test
	public void collectionPageOutOfRangeIsRefused() throws Exception {
		final Object pages = pages();
		final String id = "range-" + USER;
		// A collection of one item, so any offset past 0 is out of range.
		final Object accessor = Program.call(pages, "addCollectionPageAccessor", java.util.Arrays.asList("a"), "session", id);
		try {
			Program.call(accessor, "getPage", 3, 1);
			org.junit.Assert.fail("offset past the end");
		} catch (final java.lang.reflect.InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause() instanceof IllegalArgumentException);
		} finally {
			// The accessor is removed here because no last page was read, which is what removes it
			// otherwise.
			Program.call(pages, "removeCollectionPageAccessor", id);
		}
	}

	@Test
	public void remoteEventsEndpointIsAtTheSubscriptionsUri() throws Exception {
		// the javax.websocket endpoint of the REST push (415) and its legacy form with a topic
		final java.util.Set<Object> paths = new java.util.TreeSet<Object>();
		// Up to 50 rounds, 100 ms apart, until both endpoint paths are seen. The TreeSet drops
		// repeats and sorts the paths, giving the fixed text compared below.
		for (int i = 0; i < 50 && paths.size() < 2; i++, Thread.sleep(100)) {
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("javax.websocket.server.ServerEndpointConfig", null);
			for (int j = 0; refs != null && j < refs.length; j++) {
				final Object path = Program.call(Program.context().getService(refs[j]), "getPath");
				// Other websocket endpoints are ignored.
				if (path.toString().startsWith("/m2m/re/subscriptions")) {
					paths.add(path);
				}
			}
		}
		assertEquals("[/m2m/re/subscriptions, /m2m/re/subscriptions/{topic}]", paths.toString());
	}

	@Test
	public void remoteBackupFilesAreServed() throws Exception {
		// the remote backup handler (405) hands its backup archives out of the program's data folder
		final String name = "backup-" + USER + ".zip";
		// The file is written into the program bundle's data area, from which the backup resource
		// serves it.
		final java.io.File file = Program.bundle().getBundleContext().getDataFile(name);
		java.nio.file.Files.write(file.toPath(), "archive".getBytes(StandardCharsets.UTF_8));
		try {
			// No login cookie is sent, and the file comes back as written.
			final Object[] r = Program.http("GET", "/remote/backupfiles/" + name, null, null);
			assertEquals(r[1].toString(), 200, r[0]);
			assertEquals("archive", r[1]);
		} finally {
			// Removed even when an assertion fails, so the data area keeps no test file.
			file.delete();
		}
	}
}
