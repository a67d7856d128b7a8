package com.welvera.knxng.services.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

import bundle.Program;

/**
 * The installation archives (192's file manager behind 180's archive REST resource on 127.0.0.1):
 * an archive the installation manager exported is listed and imported as a new installation, and
 * an archive that is not one of the listed ones is refused; the installer set in the configuration
 * is the default installer the installer manager hands out.
 */
public class InstallationArchiveTest {

	private static final String PATH = "/v1/system/installationarchives";

	private static final String USER = "arch-" + Long.toString(System.nanoTime(), 36);

	private static String login;

	@Test
	public void anExportedArchiveIsListedAndImportedAsAnInstallation() throws Exception {
		final String name = "Chalet" + Long.toString(System.nanoTime(), 36);
		final Object[] added = request("POST", "/v1/system/installations", "{\"name\":\"" + name + "\"}");
		assertEquals(added[1].toString(), 200, added[0]);
		final Object manager = Program.service("com.welvera.knxng.services.installation.InstallationManagerAdmin");
		final Object installation = Program.call(manager, "getInstallationById", Long.valueOf(id(added[1].toString())));
		final Path archive = (Path) Program.call(manager, "exportHttp", installation);
		try {
			final Object[] list = request("GET", PATH, null);
			assertEquals(list[1].toString(), 200, list[0]);
			final String entry = "{\"filename\":\"" + archive.getFileName() + "\",\"filepath\":\"" + archive + "\"";
			assertTrue(list[1].toString(), list[1].toString().replace(" ", "").contains(entry.replace(" ", "")));

			assertEquals(204, request("POST", PATH + "/import", entry + "}")[0]);
			final String installations = request("GET", "/v1/system/installations", null)[1].toString();
			assertEquals(installations, 2, installations.split("\"name\":\"" + name + "\"", -1).length - 1);
		} finally {
			Files.deleteIfExists(archive);
		}
	}

	@Test
	public void anArchiveThatIsNotListedIsRefused() throws Exception {
		final Path file = Files.createTempFile("elsewhere", ".txa");
		try {
			final String body = "{\"filename\":\"" + file.getFileName() + "\",\"filepath\":\"/nowhere/" + file.getFileName() + "\"}";
			assertEquals(400, request("POST", PATH + "/import", body)[0]);
		} finally {
			Files.deleteIfExists(file);
		}
	}

	@Test
	public void theInstallerSetInTheConfigurationIsTheDefaultInstaller() throws Exception {
		final Object admin = Program.service("org.osgi.service.cm.ConfigurationAdmin");
		final Object config = Program.call(admin, "getConfiguration",
				"com.welvera.knxng.services.installation.impl.InstallerManagerImpl", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("name", "Alex Fitter");
		props.put("company", "Fitters Ltd");
		props.put("address.city", "Lyon");
		Program.call(config, "update", props);
		final Object manager = Program.service("com.welvera.knxng.services.installation.InstallerManager");
		Object installer = null;
		for (int i = 0; i < 100 && installer == null; i++, Thread.sleep(100)) {
			installer = Program.call(manager, "getDefaultInstaller");
		}
		assertNotNull("no default installer", installer);
		assertEquals("Alex Fitter", Program.call(installer, "getName"));
		assertEquals("Fitters Ltd", Program.call(installer, "getCompany"));
		assertEquals("Lyon", Program.call(Program.call(installer, "getAddress"), "getCity"));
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
