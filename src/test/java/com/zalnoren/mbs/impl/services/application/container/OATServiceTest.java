/*
 * Checks that the OAT service published by the running program rejects a null application when
 * asked to unregister it, and that the rejection surfaces as an IllegalArgumentException.
 */
package com.zalnoren.mbs.impl.services.application.container;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

import bundle.Program;

/** The application container (part 265) hands the OAT service to the parts. */
public class OATServiceTest {

	@Test
	public void serviceRefusesAMissingApplication() throws Exception {
		final Object oat = Program.service("com.zalnoren.mbs.services.application.container.OATService");
		assertNotNull(oat);
		try {
			// The (Object) cast makes the varargs call pass an array holding one null, not a null
			// array.
			Program.call(oat, "unregisterApplication", (Object) null);
			fail("null application accepted");
		} catch (final InvocationTargetException e) {
			// The service's exception arrives wrapped in the InvocationTargetException, so its
			// cause is what gets checked.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
		}
	}
}
