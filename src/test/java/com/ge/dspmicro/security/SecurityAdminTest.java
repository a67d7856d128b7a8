/*
 * Reaches the program's security services by interface name and calls them through Program,
 * waiting up to about 10 s for each one to register. One test stores a password in a fresh
 * configuration, has the security utils encrypt it, and reads it back both raw and decrypted. The
 * STS tests post a password grant and a client credentials grant to /sts/auth with a logged-in
 * session, then unpack the returned token or check the refusal. The last test sends a plain HTTP
 * request to the websocket server's configured port.
 */
package com.ge.dspmicro.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.Test;

import bundle.Program;

/**
 * The security admin, the STS REST resource and the websocket server as the start joins them: the
 * security utils service keeps configuration properties encrypted, the STS issues signed SAML
 * bearer tokens for the password grant (and refuses other grants), and the websocket server
 * serves its configured port.
 */
public class SecurityAdminTest {

	/**
	 * Tries up to 100 times, 100 ms apart, treating null as not yet registered, and fails with the
	 * interface's name if it never appears.
	 */
	private static Object service(final String iface) throws Exception {
		Object service = null;
		for (int i = 0; i < 100 && service == null; i++) {
			service = Program.service(iface);
			if (service == null) {
				Thread.sleep(100);
			}
		}
		assertNotNull(iface + " not registered", service);
		return service;
	}

	/** The configuration of the PID in the program's configuration admin. */
	private static Object configuration(final String pid) throws Exception {
		return Program.call(service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration", pid, null);
	}

	private static Object property(final String pid, final String key) throws Exception {
		return ((Dictionary<?, ?>) Program.call(configuration(pid), "getProperties")).get(key);
	}

	@Test
	public void aPropertyIsKeptEncryptedAndReadBackPlain() throws Exception {
		final Object utils = service("com.ge.dspmicro.security.admin.api.ISecurityUtils");
		// A nanoTime suffix gives each run a configuration of its own, so no value left from an
		// earlier run can pass the checks.
		final String pid = "test.security." + System.nanoTime();
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("password", "s3cret");
		Program.call(configuration(pid), "update", props);
		Program.call(utils, "encryptConfigProperty", pid, "password");
		// After encryptConfigProperty the stored value only has to differ from the plain text; its
		// form is not checked.
		assertNotEquals("s3cret", property(pid, "password"));
		// The decrypted value comes back as a char array and is compared element by element.
		assertArrayEquals("s3cret".toCharArray(), (char[]) Program.call(utils, "getDecryptedConfigProperty", pid, "password"));
	}

	@Test
	public void theStsIssuesASignedAssertionForTheUser() throws Exception {
		// the default keystore of the security admin, made here with the JDK's keytool
		final String path = Program.context().getProperty("com.ge.dspmicro.securityadmin.keystore.path");
		final File keystore = new File(path);
		// The store is made only when missing, from the path, alias, type and passwords the
		// framework properties give, so a run reuses a store an earlier run made.
		if (!keystore.exists()) {
			keystore.getParentFile().mkdirs();
			final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", Program.context().getProperty("com.ge.dspmicro.securityadmin.keystore.alias"),
					"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=gateway", "-validity", "2",
					"-storetype", Program.context().getProperty("com.ge.dspmicro.securityadmin.keystore.type"),
					"-keystore", path,
					"-storepass", Program.context().getProperty("com.ge.dspmicro.securityadmin.keystore.password"),
					"-keypass", Program.context().getProperty("com.ge.dspmicro.securityadmin.keystore.aliasPassword"))
					.inheritIO().start();
			// inheritIO shows keytool's output among the test's output, and a non-zero exit fails
			// the test.
			assertEquals(0, keytool.waitFor());
		}
		// nanoTime in base 36 gives a short user name that is new on each run.
		final String user = "sts-" + Long.toString(System.nanoTime(), 36);
		Program.call(service("com.zalnoren.mbs.impl.services.remote.useradmin.Handler"), "createUser", user, "secret");
		// The form body carries the password Base64 encoded, while createUser received it plain.
		final Object[] r = Program.http("POST", "/sts/auth", "grant_type=password&username=" + user + "&password="
				+ Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8)), Program.login());
		// Passing the response body as the assertion message makes a failure show what the STS
		// answered.
		assertEquals(r[1].toString(), 200, r[0]);
		// Pulls the tokenKey value out of the JSON answer, allowing spaces around the colon.
		final Matcher token = Pattern.compile("\"tokenKey\"\\s*:\\s*\"([^\"]+)\"").matcher(r[1].toString());
		assertTrue(r[1].toString(), token.find());
		// the token is the raw-deflated assertion, Base64 encoded
		final Inflater inflater = new Inflater(true);
		// The Inflater was made with nowrap true, which reads raw deflate data without a zlib
		// header or checksum.
		inflater.setInput(Base64.getDecoder().decode(token.group(1)));
		final ByteArrayOutputStream xml = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		// Inflates 4 KB at a time until the deflate stream ends, keeping as many bytes of the
		// buffer as each call reports.
		while (!inflater.finished()) {
			xml.write(buffer, 0, inflater.inflate(buffer));
		}
		final String assertion = xml.toString("UTF-8");
		// The user name must appear as element text, between > and <, and a SignatureValue element
		// shows the assertion is signed.
		assertTrue(assertion, assertion.contains(">" + user + "<"));
		assertTrue(assertion, assertion.contains("SignatureValue"));
	}

	@Test
	public void theStsRefusesAnotherGrant() throws Exception {
		// Everything except the grant type has the form of a password grant.
		final Object[] r = Program.http("POST", "/sts/auth", "grant_type=client_credentials&username=x&password=eA==",
				Program.login());
		// The expected refusal is a 400 status with invalid_grant in the body.
		assertEquals(r[1].toString(), 400, r[0]);
		assertTrue(r[1].toString(), r[1].toString().contains("invalid_grant"));
	}

	@Test
	public void theWebSocketServerServesItsPort() throws Exception {
		final Object connector = service("com.ge.dspmicro.wsserver.WebSocketServerConnector");
		assertEquals(Boolean.TRUE, Program.call(connector, "isStarted"));
		service("javax.websocket.server.ServerContainer");
		// The port is read from the websocket server's own configuration, so the test follows
		// whatever port it is set to.
		final Object port = property("com.ge.dspmicro.wsserver", "com.ge.dspmicro.wsserver.ws.customPort");
		// getResponseCode below sends the GET and returns the status.
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		// a plain request (no upgrade) to the websocket context: answered by the server, no endpoint there
		assertEquals(404, c.getResponseCode());
	}
}
