package com.hg.osgi.fwk.command.impl.secureconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The secure connection commands typed at the console. The HTTPS admin service they drive is a
 * stand-in here (its implementation, part 099, is not in the build): it keeps the state it is set to.
 */
public class SecureConnectionCommandsTest {

	private static final List<Boolean> states = new ArrayList<Boolean>();
	private static ServiceRegistration<?> reg;

	@BeforeClass
	public static void registerHttpsAdmin() throws Exception {
		// once the implementation is in the program, these tests would drive the real HTTPS set-up
		assumeTrue(Program.service("com.hg.osgi.fwk.services.secureconnection.HttpsAdmin") == null);
		states.add(Boolean.FALSE);
		reg = Program.context().registerService("com.hg.osgi.fwk.services.secureconnection.HttpsAdmin",
				Program.implement("com.hg.osgi.fwk.services.secureconnection.HttpsAdmin", (proxy, m, args) -> {
					if (m.getName().equals("isHttpsServiceEnabled")) {
						return states.get(states.size() - 1);
					}
					if (m.getName().equals("setHttpsServiceState")) {
						states.add((Boolean) args[0]);
					}
					return null;
				}), null);
	}

	@AfterClass
	public static void unregisterHttpsAdmin() {
		if (reg != null) {
			reg.unregister();
		}
	}

	private static String command(final String line) throws Exception {
		String out = "";
		for (int i = 0; i < 100 && !out.contains("Https service"); i++, Thread.sleep(100)) {
			out = Program.command(line);
		}
		return out;
	}

	@Test
	public void httpsStateIsReadAndSet() throws Exception {
		assertTrue(command("secureconn.httpsstate").contains("Https service current state: false."));
		assertTrue(command("secureconn.httpsstate 1").contains("Https service enabled."));
		assertEquals(Boolean.TRUE, states.get(states.size() - 1));
		assertTrue(command("secureconn.httpsstate").contains("Https service current state: true."));
	}

	@Test
	public void stateOtherThanZeroOrOneOnlyShowsTheState() throws Exception {
		final int calls = states.size();
		assertTrue(command("secureconn.httpsstate 2").contains("Https service current state:"));
		assertEquals(calls, states.size());
	}
}
