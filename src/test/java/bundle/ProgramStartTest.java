package bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.security.Security;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** The start: Felix brings the program bundle up and its activator starts the parts. */
public class ProgramStartTest {

	@Test
	public void programBundleIsActiveAndItsPartsStarted() throws Exception {
		assertEquals(Bundle.ACTIVE, Program.bundle().getState());
		// The first part in the start's list registers the Bouncy Castle security provider.
		assertNotNull(Security.getProvider("BC"));
	}
}
