/*
 * loginServlet switches the extender's login servlet on or off by calling updated on the
 * ManagedService of the extender configuration. Every other extender registration is set to false
 * in the same call. post sends a form login without following redirects and returns the status
 * code, followed by the Location path with scheme and host removed. The test creates a user with a
 * credential and turns the servlet on. It then expects a redirect to the form's referer for the
 * right password and 403 for a wrong one, and finally expects 404 once the servlet is off again.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

import com.zalnoren.mbs.impl.services.http.HttpServiceTest;

import bundle.Program;

/** The HTTP extender (359_extender): its login servlet at /system/http, once configuration turns it on. */
public class LoginServletTest {

	/**
	 * The role type passed to createRole; in the OSGi UserAdmin API the value 1 is Role.USER.
	 */
	private static final int USER = 1;

	/** Turns the login servlet on or off through the extender's configuration service. */
	private static void loginServlet(final boolean on) throws Exception {
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("org.osgi.service.cm.ManagedService",
				"(service.pid=com.zalnoren.mbs.impl.services.http.extender.HttpExtenderConfiguration)");
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// Only the login servlet can be turned on here; the other three registrations stay off in
		// both calls.
		props.put("registerLoginServlet", on);
		props.put("registerRequestFilter", false);
		props.put("registerHttpErrorHandler", false);
		props.put("registerDefaultHttpContext", false);
		Program.call(Program.context().getService(refs[0]), "updated", props);
	}

	/** The status of a login form sent to the servlet, and where it sends the browser. */
	private static String post(final String user, final String password) throws Exception {
		final String port = Program.context().getProperty("org.osgi.service.http.port");
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/system/http/login").openConnection();
		// Redirects are not followed, so the 302 status and its Location header stay readable.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("u=" + user + "&p=" + password + "&referer=%2Fhome").getBytes("UTF-8"));
		}
		final String location = c.getHeaderField("Location");
		return c.getResponseCode() + (location == null ? "" : " " + location.replaceFirst("^http://[^/]*", ""));
	}

	@Test
	public void userLogsInAndIsSentBackWhereHeCameFrom() throws Exception {
		final Object ua = Program.service("org.osgi.service.useradmin.UserAdmin");
		final Object user = Program.call(ua, "createRole", "t-web", USER);
		Program.call(Program.service("com.zalnoren.mbs.services.useradmin.SimpleLogin"), "createCredential", user, "w3b");
		final String port = Program.context().getProperty("org.osgi.service.http.port");
		HttpServiceTest.get("http://127.0.0.1:" + port + "/");
		loginServlet(true);
		try {
			assertEquals("302 /home", post("t-web", "w3b"));
			assertEquals("403", post("t-web", "wrong"));
		} finally {
			// Turns the servlet off even when a check fails, so it does not outlive this test.
			loginServlet(false);
		}
		// Once the servlet is off, its path must answer 404.
		assertTrue(HttpServiceTest.get("http://127.0.0.1:" + port + "/system/http/login").startsWith("404 "));
	}
}
