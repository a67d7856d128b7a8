package com.hg.osgi.fwk.command.impl.secureconnection;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import bundle.Program;

/**
 * The secure connection commands typed at the console, driving the program's HTTPS admin (part 099,
 * configured by conf/cm: its keystore is made by keytool under target/). No secure server is configured
 * (factory mbs.https.secure), so the https state the admin reads stays off.
 */
public class SecureConnectionCommandsTest {

	/** Types the line until the commands are there (the output holds <code>marker</code>). */
	private static String command(final String line, final String marker) throws Exception {
		// Up to 300 × 100 ms = 30 s; the last output is returned even without the marker.
		String out = "";
		for (int i = 0; i < 300 && !out.contains(marker); i++, Thread.sleep(100)) {
			out = Program.command(line);
		}
		return out;
	}

	@Test
	public void httpsIsEnabledWithAKeystoreWhoseCertificateIsRead() throws Exception {
		// State 1 enables https and makes the keystore file under target/.
		assertTrue(command("secureconn.httpsstate 1", "Https service").contains("Https service enabled."));
		assertTrue(Files.exists(Paths.get("target/https/keystore.pfx")));
		// getServiceReferences gives null when no factory carries the property.
		assertNotNull(Program.context().getServiceReferences("javax.net.ssl.SSLServerSocketFactory", "(httpsadmin.sslfactory=1)"));
		final String info = command("secureconn.certinfo", "common name");
		assertTrue(info, info.contains("common name: Examplecorp"));
		assertTrue(info, info.contains("organization unit: Examplecorp Division"));
	}

	@Test
	public void stateOtherThanZeroOrOneOnlyShowsTheState() throws Exception {
		// Any state but 0 or 1 changes nothing and only reports the current one.
		final String out = command("secureconn.httpsstate 2", "Https service");
		assertTrue(out, out.contains("Https service current state: false."));
		assertTrue(out, !out.contains("enabled") && !out.contains("disabled"));
	}
}
