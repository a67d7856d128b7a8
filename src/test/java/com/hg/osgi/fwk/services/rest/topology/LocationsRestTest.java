/*
 * Exercises the topology REST resource over real HTTP. It logs a new user in through the form
 * login, POSTs a location, reads it back by the id parsed from the reply, checks the persisted
 * entity directly, and expects 404 for an unknown id. Login needs the user, policy grants when a
 * policy admin runs, and a reconfigured HTTP extender before the form POST. Both helpers retry up
 * to 100 times, so a slow start costs time rather than failing at once.
 */
package com.hg.osgi.fwk.services.rest.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The topology REST resource on 127.0.0.1: a location added by POST is kept by the config tree
 * persistence service under the "Topology" configurable, read back by GET with an ETag from its
 * last modification, and an unknown location answers 404.
 */
public class LocationsRestTest {

	/**
	 * The nanosecond clock in base 36 gives each run a user name not used before in the same
	 * framework.
	 */
	private static final String USER = "topo-" + Long.toString(System.nanoTime(), 36);

	@Test
	public void addedLocationIsPersistedAndReadBack() throws Exception {
		final String login = login();
		final Object[] added = request("POST", "/v1/topology/locations",
				"{\"name\":\"Kitchen\",\"description\":\"ground floor\",\"parentid\":\"1\"}", login);
		assertEquals(added[1].toString(), 200, added[0]);
		// Takes the numeric id, sent as a quoted string, from the JSON reply; for example
		// "id":"42" gives 42.
		final Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"(\\d+)\"").matcher(added[1].toString());
		assertTrue(added[1].toString(), id.find());

		final Object[] read = request("GET", "/v1/topology/locations/" + id.group(1), null, login);
		assertEquals(200, read[0]);
		assertTrue(read[1].toString(), read[1].toString().contains("\"name\":\"Kitchen\""));
		assertNotNull("ETag from the last modification", read[2]);

		final Object persistence = Program.service("com.hg.osgi.fwk.persistence.service.PersistenceService");
		// getEntity returns a map keyed by the id, whose value holds the fields under capitalised
		// names such as Name.
		final Map<?, ?> entity = (Map<?, ?>) Program.call(persistence, "getEntity", "Topology", id.group(1));
		assertEquals("Kitchen", ((Map<?, ?>) entity.get(id.group(1))).get("Name"));

		// a location nobody made
		assertEquals(404, request("GET", "/v1/topology/locations/987654321", null, login)[0]);
	}

	/** The session cookie of a new user of the user admin, logged in at the HTTP extender's login servlet. */
	private static String login() throws Exception {
		Object handler = null;
		// The sleep in the loop update spaces up to 100 lookups 100 ms apart.
		for (int i = 0; i < 100 && handler == null; i++, Thread.sleep(100)) {
			handler = Program.service("com.zalnoren.mbs.impl.services.remote.useradmin.Handler");
		}
		Program.call(handler, "createUser", USER, "secret");
		// Grants are made only when a policy admin runs: a perms policy with AllPermission, an
		// identity for the user, and a link from that identity to the policy.
		if (Program.service("com.zalnoren.mbs.services.policy.PolicyAdmin") != null) {
			Program.command("policy.create -f -t perms -id all-" + USER
					+ " {name:'Everything',description:'all',perms:'(java.security.AllPermission)'}");
			Program.command("policy.create -i -t useradmin -id " + USER + " {name:'" + USER + "',description:'rest'}");
			Program.command("policy.sp -t useradmin -id " + USER + " -m all-" + USER + "@perms");
		}
		// Reconfigures the extender through its ManagedService so it registers the login servlet
		// and leaves the request filter, error handler and default context off.
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("org.osgi.service.cm.ManagedService",
				"(service.pid=com.zalnoren.mbs.impl.services.http.extender.HttpExtenderConfiguration)");
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("registerLoginServlet", true);
		props.put("registerRequestFilter", false);
		props.put("registerHttpErrorHandler", false);
		props.put("registerDefaultHttpContext", false);
		Program.call(Program.context().getService(refs[0]), "updated", props);
		for (int i = 0;; i++) {
			try {
				final HttpURLConnection c = (HttpURLConnection) new URL(base() + "/system/http/login").openConnection();
				// Redirects are not followed, so the 302 and its Set-Cookie header are seen here.
				c.setInstanceFollowRedirects(false);
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(("u=" + USER + "&p=secret&referer=%2F").getBytes(StandardCharsets.UTF_8));
				}
				assertEquals(302, c.getResponseCode());
				// Keeps only the name=value part of the cookie and drops attributes such as Path.
				return c.getHeaderField("Set-Cookie").split(";")[0];
			} catch (final java.net.ConnectException e) {
				// the HTTP server opens its port a while after the start
				if (i == 100) {
					// The connect error is rethrown at i == 100, after 100 waits of 200 ms, about
					// 20 seconds in all.
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	private static String base() throws Exception {
		// The port comes from the framework property of the OSGi HTTP service.
		return "http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port");
	}

	/** Status, body and ETag of a request; waits while the publisher has not yet published the resource. */
	private static Object[] request(final String method, final String path, final String body, final String login)
			throws Exception {
		for (int i = 0;; i++) {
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
			// From status 400 up the body comes from the error stream, which may be null when
			// there is no body.
			final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (in != null) {
				for (int b; (b = in.read()) != -1;) {
					text.write(b);
				}
			}
			// while the publisher reloads its resources it answers 503, or 404 without a body
			final boolean unpublished = status == 503 || status == 404 && text.size() == 0;
			// A 404 with a body is a real answer, such as the unknown location. A 503, or a 404
			// with an empty body, is retried up to 100 times at 200 ms, and the last answer is
			// returned.
			if (!unpublished || i == 100) {
				// The ETag element is null when the response has no such header.
				return new Object[] { status, text.toString("UTF-8"), c.getHeaderField("ETag") };
			}
			Thread.sleep(200);
		}
	}
}
