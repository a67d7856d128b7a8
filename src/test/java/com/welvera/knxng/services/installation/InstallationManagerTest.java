package com.welvera.knxng.services.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The installation manager and switcher (192) behind the installation REST resource (180) on
 * 127.0.0.1: installations are added, listed, read, copied and deleted, opening one runs the
 * switcher listeners and posts the OPENED event, and an unknown or invalid installation is refused.
 */
public class InstallationManagerTest {

	private static final String PATH = "/v1/system/installations";

	private static final String USER = "inst-" + Long.toString(System.nanoTime(), 36);

	private static String login;

	@Test
	public void addedInstallationIsListedAndReadBack() throws Exception {
		final String id = add("Cottage");
		final Object[] read = request("GET", PATH + "/" + id, null);
		assertEquals(read[1].toString(), 200, read[0]);
		assertTrue(read[1].toString(), read[1].toString().contains("\"name\":\"Cottage\""));
		final Object[] list = request("GET", PATH, null);
		assertEquals(200, list[0]);
		assertTrue(list[1].toString(), list[1].toString().contains("\"id\":\"" + id + "\""));
	}

	@Test
	public void openingRunsTheSwitcherListenersAndPostsOpened() throws Exception {
		final String id = add("Villa");
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		final Object listener = Program.implement("com.welvera.knxng.services.installation.InstallationSwitcherListener",
				(proxy, m, args) -> {
					if (m.getName().startsWith("on")) {
						calls.add(m.getName() + " " + args[0]);
					}
					return m.getName().equals("hashCode") ? System.identityHashCode(proxy)
							: m.getName().equals("equals") ? proxy == args[0] : null;
				});
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if (m.getName().equals("handleEvent")) {
				calls.add(Program.call(args[0], "getTopic") + " " + Program.call(args[0], "getProperty", "Id"));
			}
			return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null;
		});
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("event.topics", "com/welvera/knxng/services/installation/InstallationEvent/OPENED");
		final ServiceRegistration<?> listening = Program.context()
				.registerService("com.welvera.knxng.services.installation.InstallationSwitcherListener", listener, null);
		final ServiceRegistration<?> handling = Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
		try {
			assertEquals(204, request("POST", PATH + "/" + id + "/open", null)[0]);
			final List<String> expected = Arrays.asList("onBeforeOpening " + id, "onAfterOpening " + id,
					"com/welvera/knxng/services/installation/InstallationEvent/OPENED " + id);
			final List<String> seen = new ArrayList<String>();
			for (String call; !seen.containsAll(expected) && (call = calls.poll(10, TimeUnit.SECONDS)) != null;) {
				seen.add(call);
			}
			assertTrue(seen.toString(), seen.containsAll(expected));
			final Object[] current = request("GET", PATH + "/current", null);
			assertTrue(current[1].toString(), current[1].toString().contains("\"id\":\"" + id + "\""));
		} finally {
			listening.unregister();
			handling.unregister();
		}
	}

	@Test
	public void copyIsANewInstallationAndDeletedOneIsGone() throws Exception {
		final String id = add("Barn");
		final Object[] copy = request("POST", PATH + "/" + id + "/copy", null);
		assertEquals(copy[1].toString(), 200, copy[0]);
		assertTrue(copy[1].toString(), copy[1].toString().contains("\"name\":\"Barn-copy\""));
		final String copyId = id(copy[1].toString());
		assertNotEquals(id, copyId);

		assertEquals(204, request("DELETE", PATH + "/" + copyId, null)[0]);
		// a deleted installation, like any unknown one, is not found
		assertEquals(404, request("GET", PATH + "/" + copyId, null)[0]);
		assertEquals(200, request("GET", PATH + "/" + id, null)[0]);
	}

	@Test
	public void anInstallationWithATooLongNameIsRefused() throws Exception {
		final String name = new String(new char[101]).replace('\0', 'x');
		assertEquals(400, request("POST", PATH, "{\"name\":\"" + name + "\"}")[0]);
	}

	/** Adds an installation of the given name through the REST resource and returns its id. */
	private static String add(final String name) throws Exception {
		final Object[] added = request("POST", PATH, "{\"name\":\"" + name + "\"}");
		assertEquals(added[1].toString(), 200, added[0]);
		return id(added[1].toString());
	}

	private static String id(final String json) {
		final Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"(-?\\d+)\"").matcher(json);
		assertTrue(json, id.find());
		return id.group(1);
	}

	/** The session cookie of a new user of the user admin, logged in at the HTTP extender's login servlet. */
	private static synchronized String login() throws Exception {
		if (login != null) {
			return login;
		}
		Object handler = null;
		for (int i = 0; i < 100 && handler == null; i++, Thread.sleep(100)) {
			handler = Program.service("com.zalnoren.mbs.impl.services.remote.useradmin.Handler");
		}
		assertNotNull("no user admin handler", handler);
		Program.call(handler, "createUser", USER, "secret");
		if (Program.service("com.zalnoren.mbs.services.policy.PolicyAdmin") != null) {
			Program.command("policy.create -f -t perms -id all-" + USER
					+ " {name:'Everything',description:'all',perms:'(java.security.AllPermission)'}");
			Program.command("policy.create -i -t useradmin -id " + USER + " {name:'" + USER + "',description:'rest'}");
			Program.command("policy.sp -t useradmin -id " + USER + " -m all-" + USER + "@perms");
		}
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
				c.setInstanceFollowRedirects(false);
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(("u=" + USER + "&p=secret&referer=%2F").getBytes(StandardCharsets.UTF_8));
				}
				assertEquals(302, c.getResponseCode());
				login = c.getHeaderField("Set-Cookie").split(";")[0];
				return login;
			} catch (final java.net.ConnectException e) {
				// the HTTP server opens its port a while after the start
				if (i == 100) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	private static String base() throws Exception {
		return "http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port");
	}

	/** Status and body of a request; waits while the publisher has not yet published the resource. */
	private static Object[] request(final String method, final String path, final String body) throws Exception {
		final String cookie = login();
		for (int i = 0;; i++) {
			final HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("Cookie", cookie);
			c.setRequestProperty("Accept", "application/json");
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			final int status = c.getResponseCode();
			final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (in != null) {
				for (int b; (b = in.read()) != -1;) {
					text.write(b);
				}
			}
			// while the publisher reloads its resources it answers 503, or 404 without a body
			final boolean unpublished = status == 503 || status == 404 && text.size() == 0;
			if (!unpublished || i == 100) {
				return new Object[] { status, text.toString("UTF-8") };
			}
			Thread.sleep(200);
		}
	}
}
