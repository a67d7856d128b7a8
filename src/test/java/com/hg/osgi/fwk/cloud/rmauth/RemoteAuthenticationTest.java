/*
 * Checks the credentials the gateway authentication builds from a gateway id file. A BundleContext
 * proxy gives only the property naming that file, and activated is called with it. A one-line file
 * yields the id followed by a 24-digit hex string. A two-line file yields no credentials.
 */
package com.hg.osgi.fwk.cloud.rmauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import bundle.Program;

/** The credentials the gateway gives the remote management server. */
public class RemoteAuthenticationTest {

	/**
	 * The authentication service, found by its interface name.
	 */
	private static final String AUTH = "com.zalnoren.mprm.gateway.authentication.PRMAuthentication";

	/** A bundle context whose only property names the gateway id file. */
	private static Object contextNaming(final File idFile) throws Exception {
		// Only getProperty for the gateway id key is answered, with the file's path; every other
		// call returns null.
		return Program.implement("org.osgi.framework.BundleContext", (proxy, m, args) -> {
			if (m.getName().equals("getProperty") && "welvera.gateway.id".equals(args[0])) {
				return idFile.getPath();
			}
			return null;
		});
	}

	/**
	 * A temporary file, removed when the JVM exits, holding the content as UTF-8.
	 */
	private static File idFile(final String content) throws Exception {
		final File file = File.createTempFile("gateway-id", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void credentialsCarryTheGatewayIdAndTheHashedSecret() throws Exception {
		Object auth = null;
		// Waits up to 10 s, 100 ms apart, for the service.
		for (int i = 0; i < 100 && auth == null; i++, Thread.sleep(100)) {
			auth = Program.service(AUTH);
		}
		assertNotNull(auth);
		// The trailing newline still counts as a single line, and the id is read without it.
		Program.call(auth, "activated", contextNaming(idFile("HB00042\n")));

		final byte[] credentials = (byte[]) Program.call(auth, "getCredentials");
		assertNotNull(credentials);
		// The credentials are two strings in DataOutput's modified UTF-8: the id, then 24
		// lowercase hex digits.
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(credentials));
		assertEquals("HB00042", in.readUTF());
		assertTrue(in.readUTF().matches("[0-9a-f]{24}"));
	}

	@Test
	public void gatewayIdFileOfTwoLinesGivesNoCredentials() throws Exception {
		// A new instance rather than the registered service, so the service's activation is left
		// as it was.
		final Object auth = Program.type("com.hg.osgi.fwk.cloud.rmauth.CustomBasicAuthenticationDataProvider")
				.newInstance();
		Program.call(auth, "activated", contextNaming(idFile("HB00042\nHB00043\n")));
		// A file with two ids gives null credentials.
		assertNull(Program.call(auth, "getCredentials"));
	}
}
