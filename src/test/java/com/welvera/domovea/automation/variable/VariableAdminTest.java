/*
 * Creates and removes automation variables through the variable admin service, which
 * DatabaseServices.await returns, with every call made by reflection. Each variable is built from
 * a name, a value and a default. One test follows the value through set and reset, and the other
 * expects a value of the wrong type to be refused at creation.
 */
package com.welvera.domovea.automation.variable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/** The automation variables (122, 123): the variable admin makes typed variables as functional items. */
public class VariableAdminTest {

	private static final String INT_VARIABLE = "com.welvera.domovea.automation.variable.IntVariable";

	private static Object admin() throws Exception {
		return DatabaseServices.await("com.welvera.domovea.automation.variable.services.VariableAdmin");
	}

	/**
	 * The name takes System.nanoTime so that each created variable gets a distinct name.
	 */
	private static Map<String, Object> props(final Object value, final Object def) {
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("name", "counter-" + System.nanoTime());
		props.put("value", value);
		props.put("default", def);
		return props;
	}

	@Test
	public void anIntVariableKeepsItsValueAndResetsToItsDefault() throws Exception {
		// Value 5 and default 1, so reset brings back 1, not the initial 5.
		final Object variable = Program.call(admin(), "create", INT_VARIABLE, props(5, 1));
		try {
			assertEquals("INT", Program.call(variable, "getType").toString());
			assertEquals(5, Program.call(variable, "getValue"));
			Program.call(variable, "setValue", 42);
			assertEquals(42, Program.call(variable, "getValue"));
			Program.call(variable, "reset");
			assertEquals(1, Program.call(variable, "getValue"));
		} finally {
			// Removed by UID in finally, so a failed assertion still leaves no variable behind.
			Program.call(admin(), "remove", Program.call(variable, "getUID"));
		}
	}

	@Test
	public void aValueOfAnotherTypeIsRefused() throws Exception {
		try {
			Program.call(admin(), "create", INT_VARIABLE, props("five", 1));
			fail("an int variable took a string");
		} catch (final InvocationTargetException e) {
			// the admin wraps the refusal of the variable's constructor
			Throwable cause = e;
			// The loop walks to the innermost cause, since the refusal may sit under more than one
			// wrapper.
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			// String.valueOf(cause) as the message shows what was thrown when the type differs.
			assertTrue(String.valueOf(cause), cause instanceof IllegalArgumentException);
			assertTrue(cause.getMessage(), cause.getMessage().contains("Value 'five' is not of specified type 'INT'"));
		}
	}
}
