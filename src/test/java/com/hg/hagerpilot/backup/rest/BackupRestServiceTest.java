package com.hg.hagerpilot.backup.rest;

import static org.junit.Assert.assertEquals;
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

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/** The backup REST resource (032_rest) on 127.0.0.1: restore points made and listed over HTTP. */
public class BackupRestServiceTest {

	private static final String USER = "backup-" + Long.toString(System.nanoTime(), 36);

	/** The session cookie of a new user of the user admin, logged in at the HTTP extender's login servlet. */
	private static String login() throws Exception {
		final Object handler = DatabaseServices.await("com.zalnoren.mbs.impl.services.remote.useradmin.Handler");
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
		for (int i = 0;; i++, Thread.sleep(200)) {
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
		return "http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port");
	}

	/** Status and body; waits for the server and for the resource to be published. */
	private static Object[] request(final String method, final String path, final String login) throws Exception {
		for (int i = 0;; i++, Thread.sleep(200)) {
			final HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("Cookie", login);
			c.setRequestProperty("Accept", "application/json");
			final int status;
			try {
				status = c.getResponseCode();
			} catch (final java.net.ConnectException e) {
				if (i == 100) {
					throw e;
				}
				continue;
			}
			final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			for (int b; in != null && (b = in.read()) != -1;) {
				text.write(b);
			}
			if (status != 503 && status != 404 || i == 100) {
				return new Object[] { status, text.toString("UTF-8") };
			}
		}
	}

	@Test
	public void aRestorePointMadeOverRestIsListed() throws Exception {
		final String login = login();
		final Object[] busy = request("GET", "/API/backup/isbusy", login);
		assertEquals(busy[1].toString(), 200, busy[0]);
		assertEquals("false", busy[1]);
		final Object[] made = request("POST", "/API/backup/updaterestorepoint", login);
		assertEquals(made[1].toString(), 200, made[0]);
		final Object[] list = request("GET", "/API/backup/getbackups", login);
		assertEquals(list[1].toString(), 200, list[0]);
		assertTrue(list[1].toString(), list[1].toString().contains("RestorePoint"));
	}
}
